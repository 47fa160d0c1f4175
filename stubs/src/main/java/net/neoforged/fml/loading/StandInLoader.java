// Stand-in for FML's mod loading and the host's start-up: boots one @Mod class on its mod bus, fires the load-time events, then runs a stand-in server (and client) through the game-bus lifecycle.
package net.neoforged.fml.loading;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.function.Function;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.cobblemon.mod.common.battles.BattleRegistry;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.PayloadLoopback;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The one start path of the stand-in host, shared by the dedicated server main and the tests.
 *
 * <p>{@link #boot} does what FML does at load: sets the side and the game directory, loads the
 * language (every {@code assets/<namespace>/lang/en_us.json} on the class path), builds the
 * mod bus, adds the mod (and the required dependencies its {@code META-INF/neoforge.mods.toml}
 * names) to {@link ModList}, constructs the {@code @Mod} class, then posts on the mod bus the
 * registry events, {@link RegisterPayloadHandlersEvent} and, on the client, the client
 * registration events. The game bus and the mods' static state cannot be unloaded, so a JVM boots
 * one mod once; booting it again on the same side returns the same loader, and servers can be
 * started and stopped any number of times on it.
 *
 * <p>The server runs on the calling thread: {@link #startServer()}, {@link #joinPlayer},
 * {@link #joinClient} (client side only: the stand-in {@link Minecraft} joined to the server over
 * the {@link PayloadLoopback}), {@link #runCommand}, {@link #tick}, {@link #stop}.
 */
public final class StandInLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    /** How a compiled class names the {@code @Mod} annotation in its constant pool. */
    private static final byte[] MOD_DESCRIPTOR = ("L" + Mod.class.getName().replace('.', '/') + ";")
            .getBytes(StandardCharsets.UTF_8);
    /** The registries in the order their RegisterEvent is posted, so a supplier can use entries of an earlier one. */
    private static final List<ResourceKey<? extends Registry<?>>> REGISTRY_ORDER = List.of(
            Registries.DATA_COMPONENT_TYPE, Registries.SOUND_EVENT, Registries.BLOCK, Registries.ITEM,
            Registries.ATTRIBUTE, Registries.ENTITY_TYPE, Registries.BLOCK_ENTITY_TYPE, Registries.PARTICLE_TYPE,
            Registries.CREATIVE_MODE_TAB);

    private static StandInLoader booted;

    private final Dist dist;
    private final Class<?> modClass;
    private final IEventBus modBus;
    private final ModContainer container;
    private Object mod;
    private final Map<ResourceKey<CreativeModeTab>, List<ItemStack>> creativeTabContents = new LinkedHashMap<>();
    private final List<KeyMapping> keyMappings = new ArrayList<>();
    private final Map<Item, IClientItemExtensions> itemExtensions = new LinkedHashMap<>();
    private final Map<ParticleType<?>, Function<SpriteSet, ? extends ParticleProvider<?>>> particleProviders = new LinkedHashMap<>();
    private final Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers = new LinkedHashMap<>();
    private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntityRenderers = new LinkedHashMap<>();
    private final List<PreparableReloadListener> reloadListeners = new ArrayList<>();
    private final List<ShaderInstance> shaders = new ArrayList<>();
    private MinecraftServer server;
    /** The server side of the joined stand-in client, or null when no client has joined. */
    private ServerPlayer clientPlayer;

    private StandInLoader(Dist dist, Class<?> modClass, IEventBus modBus, ModContainer container) {
        this.dist = dist;
        this.modClass = modClass;
        this.modBus = modBus;
        this.container = container;
    }

    // ---- boot ----

    /** Boots the one {@code @Mod} class found beside a {@code META-INF/neoforge.mods.toml} on the class path. */
    public static StandInLoader boot(Dist dist, Path gameDir) {
        return boot(dist, gameDir, (String) null);
    }

    /** Boots the named {@code @Mod} class, or, when the name is null or blank, the one found as {@link #boot(Dist, Path)} finds it. */
    public static StandInLoader boot(Dist dist, Path gameDir, String modClassName) {
        ClassLoader classes = classLoader();
        List<ModsToml> tomls = ModsToml.findAll(classes);
        Class<?> modClass;
        try {
            modClass = modClassName == null || modClassName.isBlank() ? findModClass(tomls, classes)
                    : Class.forName(modClassName.trim(), false, classes);
        } catch (ClassNotFoundException missing) {
            throw new IllegalArgumentException("No mod class " + modClassName + " on the class path", missing);
        }
        return boot(dist, gameDir, modClass, tomls);
    }

    /** Boots the given {@code @Mod} class. */
    public static StandInLoader boot(Dist dist, Path gameDir, Class<?> modClass) {
        return boot(dist, gameDir, modClass, ModsToml.findAll(classLoader()));
    }

    /** The loader booted in this JVM, or null before the first boot. */
    public static synchronized StandInLoader current() {
        return booted;
    }

    private static synchronized StandInLoader boot(Dist dist, Path gameDir, Class<?> modClass, List<ModsToml> tomls) {
        if (booted != null) {
            if (booted.dist != dist || booted.modClass != modClass) {
                throw new IllegalStateException("This JVM already booted " + booted.modClass.getName() + " as " + booted.dist
                        + "; mods cannot be unloaded, so boot " + modClass.getName() + " as " + dist + " in another JVM");
            }
            FMLPaths.setGameDir(gameDir);
            return booted;
        }
        Mod annotation = modClass.getAnnotation(Mod.class);
        if (annotation == null) {
            throw new IllegalArgumentException(modClass.getName() + " has no @Mod annotation");
        }
        String modId = annotation.value();
        Map<String, String> modEntry = tomls.stream().flatMap(toml -> toml.mods.stream())
                .filter(entry -> modId.equals(entry.get("modId"))).findFirst().orElse(Map.of());

        FMLEnvironment.dist = dist;
        FMLPaths.setGameDir(gameDir);
        try {
            Files.createDirectories(FMLPaths.CONFIGDIR.get());
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        loadLanguage();
        if (dist.isClient()) {
            // The client exists before mods are constructed, so they can reach it through getInstance().
            new Minecraft(FMLPaths.GAMEDIR.get().toFile());
        }
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        ModContainer container = new ModContainer(modId, modEntry.getOrDefault("displayName", modId),
                modEntry.getOrDefault("version", "0.0.0"), modBus);
        ModList.get().add(container);
        for (ModsToml toml : tomls) {
            for (Map<String, String> dependency : toml.dependencies.getOrDefault(modId, List.of())) {
                String dependencyId = dependency.get("modId");
                if ("required".equals(dependency.get("type")) && dependencyId != null && !ModList.get().isLoaded(dependencyId)) {
                    ModList.get().add(new ModContainer(dependencyId, lowerBound(dependency.get("versionRange")),
                            BusBuilder.builder().markerType(IModBusEvent.class).build()));
                }
            }
        }

        StandInLoader loader = new StandInLoader(dist, modClass, modBus, container);
        booted = loader;
        loader.mod = construct(modClass, modBus, container, dist);
        loader.load();
        return loader;
    }

    /**
     * Loads every {@code assets/<namespace>/lang/en_us.json} on the class path into the active
     * {@link Language}, as the client's resource load does, so translatable texts the host prints
     * read as text.
     */
    private static void loadLanguage() {
        MultiPackResourceManager assets = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, classLoader());
        Map<String, String> table = new HashMap<>();
        for (String namespace : assets.getNamespaces()) {
            ResourceLocation file = ResourceLocation.tryBuild(namespace, "lang/en_us.json");
            if (file == null) {
                continue;
            }
            assets.getResource(file).ifPresent(resource -> {
                try (InputStream in = resource.open()) {
                    Language.loadFromJson(in, table::put);
                } catch (IOException failure) {
                    throw new UncheckedIOException(failure);
                }
            });
        }
        Language.inject(Language.fromMap(table));
    }

    /** Calls the constructor whose parameters are all things FML hands a mod: its bus, its container, the side. */
    private static Object construct(Class<?> modClass, IEventBus modBus, ModContainer container, Dist dist) {
        for (Constructor<?> constructor : modClass.getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            Object[] arguments = new Object[types.length];
            boolean fits = true;
            for (int i = 0; i < types.length && fits; i++) {
                if (types[i] == IEventBus.class) {
                    arguments[i] = modBus;
                } else if (types[i] == ModContainer.class) {
                    arguments[i] = container;
                } else if (types[i] == Dist.class) {
                    arguments[i] = dist;
                } else {
                    fits = false;
                }
            }
            if (!fits) {
                continue;
            }
            try {
                return constructor.newInstance(arguments);
            } catch (InvocationTargetException failure) {
                throw new IllegalStateException("Mod " + container.getModId() + " failed to construct", failure.getCause());
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Mod " + container.getModId() + " could not be constructed", failure);
            }
        }
        throw new IllegalArgumentException(modClass.getName()
                + " has no public constructor taking only IEventBus, ModContainer and Dist");
    }

    /** The load-time mod-bus events, in the order the host fires them. */
    private void load() {
        List<Registry<?>> registries = new ArrayList<>();
        BuiltInRegistries.REGISTRY.forEach(registries::add);
        // After the vanilla registries are filled: the mods' items are built from vanilla components.
        registerInstalledModContent();
        registries.sort((a, b) -> Integer.compare(registryRank(a), registryRank(b)));
        for (Registry<?> registry : registries) {
            modBus.post(new net.neoforged.neoforge.registries.RegisterEvent(registry.key(), registry));
        }
        modBus.post(new RegisterPayloadHandlersEvent());
        if (!dist.isClient()) {
            return;
        }
        itemExtensions.putAll(modBus.post(new RegisterClientExtensionsEvent()).getItemExtensions());
        keyMappings.addAll(modBus.post(new RegisterKeyMappingsEvent()).getKeyMappings());
        particleProviders.putAll(modBus.post(new RegisterParticleProvidersEvent()).getSpriteSets());
        EntityRenderersEvent.RegisterRenderers renderers = modBus.post(new EntityRenderersEvent.RegisterRenderers());
        entityRenderers.putAll(renderers.getEntityRenderers());
        blockEntityRenderers.putAll(renderers.getBlockEntityRenderers());
        reloadListeners.addAll(modBus.post(new RegisterClientReloadListenersEvent()).getListeners());
        reloadClientResources();
        // The stand-in client packs no shader sources, so the provider finds none.
        shaders.addAll(modBus.post(new RegisterShadersEvent(location -> Optional.empty())).getShaders());
        for (Map.Entry<ResourceKey<CreativeModeTab>, CreativeModeTab> tab : BuiltInRegistries.CREATIVE_MODE_TAB.entrySet()) {
            List<ItemStack> contents = new ArrayList<>(tab.getValue().getDisplayItems());
            contents.addAll(modBus.post(new BuildCreativeModeTabContentsEvent(tab.getValue(), tab.getKey(), List.copyOf(contents)))
                    .getAcceptedEntries());
            creativeTabContents.put(tab.getKey(), contents);
        }
    }

    /**
     * What the other installed mods register at load, so it can be found by id from the start:
     * Cobblemon's entity types and Poke Ball items, CustomNPCs' filled soul stone. Their stand-in
     * holders register themselves when first used; this uses them.
     */
    private static void registerInstalledModContent() {
        if (ModList.get().isLoaded("cobblemon")) {
            com.cobblemon.mod.common.api.pokeball.PokeBalls.all();
            com.cobblemon.mod.common.CobblemonEntities.NPC.getClass();
        }
        if (ModList.get().isLoaded("customnpcs")) {
            noppes.npcs.CustomItems.soulstoneFilled();
        }
    }

    private static int registryRank(Registry<?> registry) {
        int rank = REGISTRY_ORDER.indexOf(registry.key());
        return rank < 0 ? REGISTRY_ORDER.size() : rank;
    }

    /** Runs the client reload listeners, as a resource reload does (once at boot). */
    public void reloadClientResources() {
        for (PreparableReloadListener listener : reloadListeners) {
            if (listener instanceof ResourceManagerReloadListener direct) {
                direct.onResourceManagerReload(Minecraft.getInstance().getResourceManager());
            }
        }
    }

    // ---- server ----

    /** Starts a server whose folder is the game directory and whose world is its {@code world} folder. */
    public MinecraftServer startServer() {
        return startServer("world");
    }

    /**
     * Starts a server on the calling thread: the command tree is built (RegisterCommandsEvent, as
     * the host does while loading data, before the server object exists for mods), then the
     * about-to-start, starting and started events.
     */
    public synchronized MinecraftServer startServer(String levelName) {
        if (server != null) {
            throw new IllegalStateException("A server is already running");
        }
        MinecraftServer started = new MinecraftServer(FMLPaths.GAMEDIR.get(), levelName);
        started.setServerThread(Thread.currentThread());
        PayloadLoopback.setRegistryAccess(started.registryAccess());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(started.getCommands().getDispatcher()));
        server = started;
        ServerLifecycleHooks.setCurrentServer(started);
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(started));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(started));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(started));
        return started;
    }

    /** Logs a player in as an operator (permission level 4). */
    public ServerPlayer joinPlayer(String name) {
        return joinPlayer(name, 4);
    }

    /**
     * Logs a player in with the given permission level (0: not an operator). The player's
     * connection knows every registered payload channel, as a client with the mod installed
     * does; payloads sent to it are kept until {@link #drainPayloads} (no client is attached).
     */
    public synchronized ServerPlayer joinPlayer(String name, int permissionLevel) {
        ServerPlayer player = placePlayer(name, permissionLevel);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    private ServerPlayer placePlayer(String name, int permissionLevel) {
        MinecraftServer running = requireServer();
        GameProfile profile = new GameProfile(offlineId(name), name);
        if (permissionLevel > 0) {
            running.op(profile.getId(), permissionLevel);
        } else {
            running.deop(profile.getId());
        }
        ServerPlayer player = running.getPlayerList().placeNewPlayer(profile);
        PayloadLoopback.channelIds().forEach(player.connection::addChannel);
        player.connection.setSink(sent -> {
            if (sent instanceof CustomPacketPayload payload) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        });
        // The joining player is sent the server's data packs before it counts as logged in.
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(running.getPlayerList(), player));
        return player;
    }

    /**
     * Client side only: logs an operator in and joins the stand-in {@link Minecraft} to the server
     * as that player. Payloads pass both ways over the loopback; commands and chat the client
     * sends reach the server player. The client's login event is posted before the server's, so
     * what the server sends at login arrives at a client that has already logged in.
     */
    public synchronized LocalPlayer joinClient(String name) {
        if (!dist.isClient()) {
            throw new IllegalStateException("The mod was booted as " + dist + "; join a client on a CLIENT boot");
        }
        if (clientPlayer != null) {
            throw new IllegalStateException("A client has already joined as " + clientPlayer.getGameProfile().getName());
        }
        MinecraftServer running = requireServer();
        ServerPlayer player = placePlayer(name, 4);
        Minecraft minecraft = Minecraft.getInstance();
        ClientPacketListener listener = new ClientPacketListener(minecraft, new Connection(PacketFlow.CLIENTBOUND));
        listener.channels().addAll(PayloadLoopback.channelIds());
        listener.setSender(sent -> fromClient(player, sent));
        // The tab-list entry the server sends for the joining player; its game mode is what the client reads.
        net.minecraft.client.multiplayer.PlayerInfo self = new net.minecraft.client.multiplayer.PlayerInfo(player.getUUID(), name);
        self.setGameMode(player.getGameMode());
        listener.addPlayerInfo(self);
        ClientLevel level = new ClientLevel(listener, player.level().dimension());
        listener.setLevel(level);
        listener.levels().addAll(running.levelKeys());
        LocalPlayer local = new LocalPlayer(minecraft, level, listener, player.getGameProfile());
        local.setId(player.getId());
        local.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        local.setPermissionLevel(player.getPermissionLevel());
        level.addEntity(local);
        minecraft.setUser(new User(name, player.getUUID()));
        minecraft.setConnection(listener);
        minecraft.level = level;
        minecraft.player = local;
        clientPlayer = player;
        PayloadLoopback.connectClient(player, () -> minecraft.player, minecraft::execute, running::execute);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return local;
    }

    /** What the stand-in client sends: payloads go over the loopback, "/..." runs as the player's command, other text is chat. */
    private void fromClient(ServerPlayer player, Object sent) {
        if (sent instanceof CustomPacketPayload payload) {
            PacketDistributor.sendToServer(payload);
        } else if (sent instanceof String text && text.startsWith("/")) {
            server.execute(() -> runCommand(player, text));
        } else if (sent instanceof String text) {
            server.execute(() -> server.getPlayerList().broadcastSystemMessage(
                    Component.literal("<" + player.getGameProfile().getName() + "> " + text), false));
        }
    }

    /** Logs the player out: the client (if it is the joined one) first, then the server side. */
    public synchronized void leave(ServerPlayer player) {
        if (player == clientPlayer) {
            disconnectClient();
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        requireServer().getPlayerList().remove(player);
    }

    private void disconnectClient() {
        Minecraft minecraft = Minecraft.getInstance();
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        PayloadLoopback.disconnectClient();
        minecraft.player = null;
        minecraft.level = null;
        minecraft.setConnection(null);
        clientPlayer = null;
    }

    /**
     * Runs one line as the player's command through the server's dispatcher (a leading "/" is
     * optional); what the command says goes to the player. Returns the command's result, 0 on failure.
     */
    public int runCommand(ServerPlayer player, String line) {
        String command = line.strip();
        if (command.startsWith("/")) {
            command = command.substring(1);
        }
        return requireServer().getCommands().performCommand(command, player.createCommandSourceStack());
    }

    /** Clientbound payloads sent to a player that has no client attached, oldest first; the list is emptied. */
    public List<CustomPacketPayload> drainPayloads(ServerPlayer player) {
        return PayloadLoopback.drainSent(player.getUUID());
    }

    /**
     * Runs {@code count} ticks back to back: the server tick with its Pre/Post events (and
     * Cobblemon's battles, which tick with the server), then, when a client has joined, a client
     * tick with its Pre/Post events.
     */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            if (server != null) {
                // Ticks run back to back with no schedule, so a tick always has time left.
                NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(() -> true, server));
                server.tickServer();
                BattleRegistry.tick();
                NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, server));
            }
            if (clientPlayer != null) {
                NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
                Minecraft.getInstance().tick();
                NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            }
        }
    }

    /**
     * Stops the running server, as the host does: the stopping event, the client and then every
     * player logged out, the world data saved, the stopped event. Does nothing when none runs.
     */
    public synchronized void stop() {
        MinecraftServer running = server;
        if (running == null) {
            return;
        }
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(running));
        if (clientPlayer != null) {
            leave(clientPlayer);
        }
        for (ServerPlayer player : running.getPlayerList().getPlayers()) {
            leave(player);
        }
        running.saveAllChunks();
        running.halt(false);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(running));
        ServerLifecycleHooks.setCurrentServer(null);
        server = null;
    }

    private MinecraftServer requireServer() {
        if (server == null) {
            throw new IllegalStateException("No server is running; call startServer() first");
        }
        return server;
    }

    /** The id an offline-mode server gives a player name. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // ---- what the boot produced ----

    public Dist dist() {
        return dist;
    }

    public Object mod() {
        return mod;
    }

    public IEventBus modBus() {
        return modBus;
    }

    public ModContainer container() {
        return container;
    }

    /** The running server, or null. */
    public MinecraftServer server() {
        return server;
    }

    /** The server side of the joined client's player, or null. */
    public ServerPlayer clientPlayer() {
        return clientPlayer;
    }

    public List<KeyMapping> keyMappings() {
        return Collections.unmodifiableList(keyMappings);
    }

    public Map<Item, IClientItemExtensions> itemExtensions() {
        return Collections.unmodifiableMap(itemExtensions);
    }

    public Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers() {
        return Collections.unmodifiableMap(entityRenderers);
    }

    public Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntityRenderers() {
        return Collections.unmodifiableMap(blockEntityRenderers);
    }

    public Map<ParticleType<?>, Function<SpriteSet, ? extends ParticleProvider<?>>> particleProviders() {
        return Collections.unmodifiableMap(particleProviders);
    }

    public List<PreparableReloadListener> reloadListeners() {
        return Collections.unmodifiableList(reloadListeners);
    }

    public List<ShaderInstance> shaders() {
        return Collections.unmodifiableList(shaders);
    }

    /** Each creative tab's items: what its generator lists, then what mods added (client boots only). */
    public Map<ResourceKey<CreativeModeTab>, List<ItemStack>> creativeTabContents() {
        return Collections.unmodifiableMap(creativeTabContents);
    }

    // ---- finding the mod ----

    private static ClassLoader classLoader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : StandInLoader.class.getClassLoader();
    }

    /** The {@code @Mod} class, among the classes beside each mods.toml, whose id the toml lists. */
    private static Class<?> findModClass(List<ModsToml> tomls, ClassLoader classes) {
        if (tomls.isEmpty()) {
            throw new IllegalStateException("No " + MODS_TOML + " on the class path; name the mod class");
        }
        List<Class<?>> found = new ArrayList<>();
        for (ModsToml toml : tomls) {
            for (String name : toml.classesNamingMod()) {
                try {
                    Class<?> candidate = Class.forName(name, false, classes);
                    Mod annotation = candidate.getAnnotation(Mod.class);
                    if (annotation != null && toml.mods.stream().anyMatch(entry -> annotation.value().equals(entry.get("modId")))) {
                        found.add(candidate);
                    }
                } catch (ClassNotFoundException | LinkageError unreadable) {
                    // A class whose own dependencies are missing cannot be the mod's entry point here.
                }
            }
        }
        if (found.size() != 1) {
            throw new IllegalStateException((found.isEmpty() ? "No @Mod class" : "Several @Mod classes " + found)
                    + " found beside " + tomls.stream().map(toml -> toml.location).toList() + "; name the mod class");
        }
        return found.get(0);
    }

    /** "[1.21.1,1.21.2)" gives "1.21.1"; no range gives "0.0.0". */
    private static String lowerBound(String range) {
        if (range == null || range.isBlank()) {
            return "0.0.0";
        }
        String bound = range.strip().replaceAll("^[\\[(]", "");
        int comma = bound.indexOf(',');
        bound = (comma < 0 ? bound.replaceAll("[\\])]$", "") : bound.substring(0, comma)).strip();
        return bound.isEmpty() ? "0.0.0" : bound;
    }

    /**
     * The parts of a mods.toml the loader reads: each {@code [[mods]]} table and each
     * {@code [[dependencies.<id>]]} table as key/string pairs, and where the file lies, whose
     * class-path root holds the mod's classes.
     */
    private record ModsToml(URL location, List<Map<String, String>> mods, Map<String, List<Map<String, String>>> dependencies) {
        static List<ModsToml> findAll(ClassLoader classes) {
            List<ModsToml> found = new ArrayList<>();
            try {
                Enumeration<URL> urls = classes.getResources(MODS_TOML);
                while (urls.hasMoreElements()) {
                    URL url = urls.nextElement();
                    try (InputStream in = url.openStream()) {
                        found.add(parse(url, in));
                    }
                }
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
            return found;
        }

        static ModsToml parse(URL location, InputStream in) throws IOException {
            List<Map<String, String>> mods = new ArrayList<>();
            Map<String, List<Map<String, String>>> dependencies = new LinkedHashMap<>();
            Map<String, String> table = null;
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                String text = line.strip();
                if (text.isEmpty() || text.startsWith("#")) {
                    continue;
                }
                if (text.startsWith("[")) {
                    table = null;
                    if (text.equals("[[mods]]")) {
                        table = new LinkedHashMap<>();
                        mods.add(table);
                    } else if (text.startsWith("[[dependencies.") && text.endsWith("]]")) {
                        table = new LinkedHashMap<>();
                        dependencies.computeIfAbsent(text.substring("[[dependencies.".length(), text.length() - 2).strip(),
                                id -> new ArrayList<>()).add(table);
                    }
                    continue;
                }
                int equals = text.indexOf('=');
                if (equals < 0) {
                    continue;
                }
                String value = text.substring(equals + 1).strip();
                if (value.startsWith("'''") || value.startsWith("\"\"\"")) {
                    String fence = value.substring(0, 3);
                    StringBuilder body = new StringBuilder(value.substring(3));
                    while (body.indexOf(fence) < 0 && (line = reader.readLine()) != null) {
                        body.append('\n').append(line);
                    }
                    int end = body.indexOf(fence);
                    value = end < 0 ? body.toString() : body.substring(0, end);
                } else if (value.length() >= 2 && (value.startsWith("\"") || value.startsWith("'"))) {
                    int end = value.indexOf(value.charAt(0), 1);
                    value = end < 0 ? value.substring(1) : value.substring(1, end);
                }
                if (table != null) {
                    table.put(text.substring(0, equals).strip(), value);
                }
            }
            return new ModsToml(location, mods, dependencies);
        }

        /** Class names under the toml's class-path root (a folder or a jar) whose bytes name the @Mod annotation. */
        List<String> classesNamingMod() {
            List<String> names = new ArrayList<>();
            try {
                if ("jar".equals(location.getProtocol())) {
                    JarURLConnection connection = (JarURLConnection) location.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
                            JarEntry entry = entries.nextElement();
                            if (entry.getName().endsWith(".class")) {
                                try (InputStream in = jar.getInputStream(entry)) {
                                    if (namesMod(in.readAllBytes())) {
                                        names.add(className(entry.getName()));
                                    }
                                }
                            }
                        }
                    }
                } else if ("file".equals(location.getProtocol())) {
                    Path root = Path.of(location.toURI()).getParent().getParent();
                    try (Stream<Path> files = Files.walk(root)) {
                        for (Path file : (Iterable<Path>) files.filter(path -> path.toString().endsWith(".class"))::iterator) {
                            if (namesMod(Files.readAllBytes(file))) {
                                names.add(className(root.relativize(file).toString().replace('\\', '/')));
                            }
                        }
                    }
                }
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            } catch (URISyntaxException failure) {
                throw new IllegalStateException(failure);
            }
            return names;
        }

        private static boolean namesMod(byte[] bytes) {
            outer:
            for (int i = 0; i + MOD_DESCRIPTOR.length <= bytes.length; i++) {
                for (int j = 0; j < MOD_DESCRIPTOR.length; j++) {
                    if (bytes[i + j] != MOD_DESCRIPTOR[j]) {
                        continue outer;
                    }
                }
                return true;
            }
            return false;
        }

        private static String className(String entryName) {
            return entryName.substring(0, entryName.length() - ".class".length()).replace('/', '.');
        }
    }
}
