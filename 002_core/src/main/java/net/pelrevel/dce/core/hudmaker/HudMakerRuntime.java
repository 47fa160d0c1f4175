/*
 * Draws the user-defined HUD definitions each frame and answers whether a vanilla HUD slot is
 * replaced. Definitions load on one background daemon thread. reloadIfNeeded starts at most one
 * load at a time: about a second after the previous start, or five seconds after a failure.
 * completeLoad publishes results only when the generation and game root still match, so
 * invalidate() or a game-root change discards a load already in flight. The published list and
 * slot map are volatile and replaced whole, so render reads them without locking.
 */
package net.pelrevel.dce.core.hudmaker;

import java.nio.file.Path;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.layout.HudCreativeModePolicy;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;

@Environment(EnvType.CLIENT)
public final class HudMakerRuntime {
    /**
     * One cache shared by every frame's render context, so parsed textures persist across frames
     * until the JVM exits.
     */
    private static final HudTextureCache TEXTURE_CACHE = new HudTextureCache();
    /**
     * A single worker, so loads never overlap. The daemon flag keeps it from holding the JVM open.
     */
    private static final ExecutorService DEFINITION_LOADER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "drm-hud-definition-loader");
        thread.setDaemon(true);
        return thread;
    });
    private static volatile List<HudDefinition> definitions = List.of();
    private static volatile Map<VanillaHudSlot, HudDefinition> replacements = Map.of();
    private static Path loadedGameRoot;
    private static long loadGeneration;
    private static long nextCheckNanos;
    private static boolean loadPending;
    /**
     * Starts true so the first load also clears the loader's cache.
     */
    private static boolean forceReload = true;
    private static String lastLoadFailure = "";

    private HudMakerRuntime() {
    }

    public static void render(GuiGraphics graphics, float partialTick) {
        Minecraft client = Minecraft.getInstance();
        LocalPlayer player = client == null ? null : client.player;
        if (graphics == null || client == null || player == null) {
            return;
        }
        Path gameRoot = gameRoot(client);
        reloadIfNeeded(gameRoot);
        // reloadIfNeeded only schedules work, so a frame draws whatever was already published, and
        // nothing right after a root change.
        if (definitions.isEmpty()) {
            return;
        }
        int width = guiWidth(client);
        int height = guiHeight(client);
        HudRenderContext context = new HudRenderContext(graphics, client, player, partialTick, width, height, TEXTURE_CACHE);
        HudElementRenderer.Rect screen = new HudElementRenderer.Rect(0, 0, width, height);
        boolean creativeLike = isCreativeLike(player);
        // Always true outside creative. In creative or instabuild mode the game root's policy
        // decides.
        boolean renderSurvivalHudInCreative = !creativeLike
                || HudCreativeModePolicy.renderSurvivalHudInCreative(gameRoot);
        for (HudDefinition definition : definitions) {
            if (definition == null || !definition.enabled()) {
                continue;
            }
            // With the policy off in creative, only replacement-mode definitions are skipped;
            // other modes still draw.
            if (!renderSurvivalHudInCreative && definition.mode() == HudMode.VANILLA_REPLACEMENT) {
                continue;
            }
            HudElementRenderer.renderElements(definition.elements(), context, screen);
        }
    }

    /**
     * Returns false before any reload in creative with the policy off, so the vanilla element
     * stays. A null client falls back to "." and counts as not creative.
     */
    public static boolean hasReplacement(VanillaHudSlot slot) {
        Minecraft client = Minecraft.getInstance();
        LocalPlayer player = client == null ? null : client.player;
        Path gameRoot = gameRoot(client);
        if (isCreativeLike(player) && !HudCreativeModePolicy.renderSurvivalHudInCreative(gameRoot)) {
            return false;
        }
        reloadIfNeeded(gameRoot);
        return slot != null && replacements.containsKey(slot);
    }

    /**
     * Bumping the generation makes any load in flight stale. Clearing loadPending and
     * nextCheckNanos lets the next render schedule a fresh load at once.
     */
    public static synchronized void invalidate() {
        loadGeneration++;
        loadPending = false;
        nextCheckNanos = 0L;
        forceReload = true;
        definitions = List.of();
        replacements = Map.of();
        HudElementRenderer.clearRuntimeStates();
        HudCreativeModePolicy.invalidate();
    }

    private static synchronized void reloadIfNeeded(Path gameRoot) {
        Path requested = gameRoot == null ? Path.of(".") : gameRoot;
        Path normalized = requested.toAbsolutePath().normalize();
        if (!normalized.equals(loadedGameRoot)) {
            // Game root changed: drop loaded state and start a new load generation.
            loadedGameRoot = normalized;
            loadGeneration++;
            loadPending = false;
            nextCheckNanos = 0L;
            forceReload = true;
            definitions = List.of();
            replacements = Map.of();
        }
        long now = System.nanoTime();
        // Comparing now - nextCheckNanos with 0 stays correct across nanoTime wraparound. Example:
        // scheduled for t+1s, a call at t+0.5s gives a negative difference and returns.
        if (loadPending || (nextCheckNanos != 0L && now - nextCheckNanos < 0L)) {
            return;
        }
        loadPending = true;
        long generation = loadGeneration;
        // The force flag is consumed by this one load only.
        boolean invalidate = forceReload;
        forceReload = false;
        List<HudDefinition> previous = definitions;
        Map<VanillaHudSlot, HudDefinition> previousReplacements = replacements;
        // The next check is set before the load runs, so a success is followed by a recheck about
        // a second after this start.
        nextCheckNanos = now + TimeUnit.SECONDS.toNanos(1L);
        DEFINITION_LOADER.execute(() -> {
            List<HudDefinition> loaded = null;
            Map<VanillaHudSlot, HudDefinition> resolved = null;
            try {
                if (invalidate) {
                    HudDefinitionLoader.invalidate();
                }
                loaded = HudDefinitionLoader.load(normalized);
                // An identity check: if the loader hands back the very list already published, the
                // slot map is reused instead of rebuilt.
                if (loaded == previous) {
                    resolved = previousReplacements;
                } else {
                    EnumMap<VanillaHudSlot, HudDefinition> next = new EnumMap<>(VanillaHudSlot.class);
                    for (HudDefinition definition : loaded) {
                        if (definition != null && definition.enabled()
                                && definition.mode() == HudMode.VANILLA_REPLACEMENT
                                && definition.replaceVanilla() != null) {
                            // The first enabled replacement definition in list order wins its
                            // slot; later ones for the same slot are ignored.
                            next.putIfAbsent(definition.replaceVanilla(), definition);
                        }
                    }
                    resolved = Map.copyOf(next);
                }
            } catch (RuntimeException exception) {
                String failure = exception.getClass().getSimpleName() + ": " + exception.getMessage();
                // A failure is logged only when its text differs from the last one, so a repeating
                // error shows once.
                if (!failure.equals(lastLoadFailure)) {
                    DochiGameEditorMod.log("HUD definition reload failed: " + failure);
                }
                lastLoadFailure = failure;
                loaded = null;
                resolved = null;
            } finally {
                // Always runs, so loadPending is cleared. A stale generation returns early, but
                // the bump that made it stale has already cleared the flag.
                completeLoad(generation, normalized, loaded, resolved);
            }
        });
    }

    private static synchronized void completeLoad(long generation,
                                                  Path expectedGameRoot,
                                                  List<HudDefinition> loaded,
                                                  Map<VanillaHudSlot, HudDefinition> resolved) {
        if (generation != loadGeneration || !expectedGameRoot.equals(loadedGameRoot)) {
            return;
        }
        // On failure the old definitions stay published and the retry is pushed five seconds out.
        if (loaded == null || resolved == null) {
            nextCheckNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(5L);
        } else {
            definitions = loaded;
            replacements = resolved;
            lastLoadFailure = "";
        }
        loadPending = false;
    }

    private static Path gameRoot(Minecraft client) {
        return client == null ? Path.of(".") : client.gameDirectory.toPath();
    }

    /**
     * Falls back to 1 when the window is missing or throws, keeping the size positive.
     */
    private static int guiWidth(Minecraft client) {
        try {
            return Math.max(1, client.getWindow().getGuiScaledWidth());
        } catch (RuntimeException ignored) {
            return 1;
        }
    }

    private static int guiHeight(Minecraft client) {
        try {
            return Math.max(1, client.getWindow().getGuiScaledHeight());
        } catch (RuntimeException ignored) {
            return 1;
        }
    }

    /**
     * The instabuild ability counts too, so players with creative abilities are treated as
     * creative even without creative mode.
     */
    private static boolean isCreativeLike(LocalPlayer player) {
        return player != null && (player.isCreative() || player.getAbilities().instabuild);
    }
}
