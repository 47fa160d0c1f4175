/*
 * Forwards NPC-model asset, settings, preview and world-render calls to a bridge object that is
 * created by class name only when a GeckoLib marker class can be found. Each forwarding method
 * reads the volatile bridge into a local once. It returns a neutral value (nothing, false, an
 * empty list or an idle clip) when that local is null, and catches any Throwable from the bridge.
 * A caught failure nulls the bridge for the rest of the run and logs a single message, so after
 * the first error every call takes the neutral path. Because the bridge is named only as a string,
 * this class loads without GeckoLib.
 */
package net.pelrevel.dce.core.client.npcmodel;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.npcmodel.NpcModelSettings;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Optional GeckoLib compatibility. The runtime bridge is only loaded reflectively when GeckoLib
 * is present; any failure disables the integration.
 */
public final class GeckoLibCompat {
    /**
     * Probed with initialization off, only to test whether GeckoLib is on the class path.
     */
    private static final String GECKO_MARKER = "software.bernie.geckolib.GeckoLib";
    /**
     * Loaded by name, so no GeckoLib-dependent class is linked unless the marker check passes.
     */
    private static final String RUNTIME_BRIDGE =
            "net.pelrevel.dce.core.client.npcmodel.GeckoLibRuntimeBridge";

    /**
     * Set by the first logged failure; later failures are not logged.
     */
    private static volatile boolean failureLogged;
    /**
     * Created during class initialization and volatile, so a disable on one thread is seen by
     * calls on other threads; once null, nothing in this class sets it again.
     */
    private static volatile RuntimeBridge bridge = loadBridge();

    private GeckoLibCompat() {
    }

    /**
     * Turns false for good after the bridge fails to load or any forwarded call throws.
     */
    public static boolean isAvailable() {
        return bridge != null;
    }

    public static void bootstrap() {
        // Reading the field once means a disable on another thread cannot null the reference
        // between the check and the call; every forwarding method below repeats this pattern.
        RuntimeBridge current = bridge;
        if (current == null) {
            return;
        }
        try {
            current.bootstrap();
        } catch (Throwable throwable) {
            // Throwable, not just Exception, is caught so that linkage errors from a missing or
            // mismatched GeckoLib also switch the integration off.
            disable("bootstrap", throwable);
        }
    }

    public static void receiveSettings(int entityId, String json) {
        RuntimeBridge current = bridge;
        if (current == null) {
            return;
        }
        try {
            current.receiveSettings(entityId, json);
        } catch (Throwable throwable) {
            disable("receive settings", throwable);
        }
    }

    public static void receiveAsset(String path, String json) {
        RuntimeBridge current = bridge;
        if (current == null) {
            return;
        }
        try {
            current.receiveAsset(path, json);
        } catch (Throwable throwable) {
            disable("receive asset", throwable);
        }
    }

    public static void receiveAssetUnavailable(String path, int retryAfterMs) {
        RuntimeBridge current = bridge;
        if (current == null) {
            return;
        }
        try {
            current.receiveAssetUnavailable(path, retryAfterMs);
        } catch (Throwable throwable) {
            disable("receive unavailable asset", throwable);
        }
    }

    public static void requestSettings(NpcModelSettings settings) {
        RuntimeBridge current = bridge;
        if (current == null) {
            return;
        }
        try {
            current.requestSettings(settings);
        } catch (Throwable throwable) {
            disable("request settings", throwable);
        }
    }

    public static void reload(String path) {
        RuntimeBridge current = bridge;
        if (current == null) {
            return;
        }
        try {
            current.reload(path);
        } catch (Throwable throwable) {
            disable("reload asset", throwable);
        }
    }

    public static void restartPreview() {
        RuntimeBridge current = bridge;
        if (current == null) {
            return;
        }
        try {
            current.restartPreview();
        } catch (Throwable throwable) {
            disable("preview restart", throwable);
        }
    }

    public static boolean renderPreview(GuiGraphics graphics, NpcModelSettings settings, LivingEntity source,
                                        String textureId, int x, int y, int width, int height,
                                        String clip, float yaw) {
        RuntimeBridge current = bridge;
        if (current == null) {
            return false;
        }
        try {
            return current.renderPreview(graphics, settings, source, textureId, x, y, width, height, clip, yaw);
        } catch (Throwable throwable) {
            disable("preview render", throwable);
            return false;
        }
    }

    /**
     * Without a bridge or settings, a non-blank configured clip is returned trimmed; otherwise the
     * settings' idle clip or the literal idle is returned. For example, walk with spaces gives
     * walk, and null with null settings gives idle.
     */
    public static String resolvePreviewClip(NpcModelSettings settings, String configured) {
        RuntimeBridge current = bridge;
        String safeFallback = settings == null ? "idle" : settings.clip("idle");
        if (current == null || settings == null) {
            return configured == null || configured.isBlank() ? safeFallback : configured.trim();
        }
        try {
            return current.resolvePreviewClip(settings, configured);
        } catch (Throwable throwable) {
            disable("preview clip validation", throwable);
            // On failure the configured value is not returned; only the idle fallback is.
            return safeFallback;
        }
    }

    public static List<String> animationNames(NpcModelSettings settings) {
        RuntimeBridge current = bridge;
        if (current == null || settings == null) {
            return List.of();
        }
        try {
            return current.animationNames(settings);
        } catch (Throwable throwable) {
            disable("animation name listing", throwable);
            return List.of();
        }
    }

    public static boolean renderWorld(LivingEntity npc, ResourceLocation model, float bodyYaw,
                                      float partialTick, PoseStack poseStack,
                                      MultiBufferSource bufferSource, int packedLight) {
        RuntimeBridge current = bridge;
        if (current == null) {
            return false;
        }
        try {
            return current.renderWorld(npc, model, bodyYaw, partialTick, poseStack, bufferSource, packedLight);
        } catch (Throwable throwable) {
            disable("world render", throwable);
            return false;
        }
    }

    public static boolean isWorldRenderActive(LivingEntity npc) {
        RuntimeBridge current = bridge;
        if (current == null) {
            return false;
        }
        try {
            return current.isWorldRenderActive(npc);
        } catch (Throwable throwable) {
            disable("world render activation", throwable);
            return false;
        }
    }

    /**
     * Package-private, like pruneRuntimeEntities and clearRuntimeState, so only code in this
     * package can drive the per-tick and teardown calls.
     */
    static void clientTick() {
        RuntimeBridge current = bridge;
        if (current == null) {
            return;
        }
        try {
            current.clientTick();
        } catch (Throwable throwable) {
            disable("client tick", throwable);
        }
    }

    static void pruneRuntimeEntities(Level level) {
        RuntimeBridge current = bridge;
        if (current == null) {
            return;
        }
        try {
            current.pruneRuntimeEntities(level);
        } catch (Throwable throwable) {
            disable("prune runtime entities", throwable);
        }
    }

    static void clearRuntimeState() {
        RuntimeBridge current = bridge;
        if (current == null) {
            return;
        }
        try {
            current.clearRuntimeState();
        } catch (Throwable throwable) {
            disable("runtime state clear", throwable);
        }
    }

    /**
     * Runs from the static initializer. It checks the marker without initializing it, then loads
     * and initializes the bridge class, casts it and calls its no-argument constructor. Any
     * failure, including a constructor exception wrapped in InvocationTargetException, is logged
     * unwrapped and leaves the bridge null.
     */
    private static RuntimeBridge loadBridge() {
        if (!classPresent(GECKO_MARKER)) {
            return null;
        }
        try {
            return (RuntimeBridge) loadClass(RUNTIME_BRIDGE, true)
                    .getDeclaredConstructor()
                    .newInstance();
        } catch (Throwable throwable) {
            logFailure("bridge initialization", unwrap(throwable));
            return null;
        }
    }

    private static void disable(String operation, Throwable throwable) {
        // Cleared before logging, so later calls skip the bridge even while the log line is being
        // written.
        bridge = null;
        logFailure(operation, unwrap(throwable));
    }

    /**
     * Double-checked: the unlocked read of the volatile flag skips the lock once a failure is
     * logged, and the second check inside the lock keeps two racing threads from both logging.
     */
    private static void logFailure(String operation, Throwable cause) {
        if (failureLogged) {
            return;
        }
        synchronized (GeckoLibCompat.class) {
            if (failureLogged) {
                return;
            }
            failureLogged = true;
            DochiGameEditorMod.log("GeckoLib compatibility disabled during " + operation
                    + ": " + cause.getClass().getSimpleName() + ": " + cause.getMessage());
        }
    }

    /**
     * Contract the reflectively loaded implementation must meet; being package-private, it can
     * only be implemented by classes in this package.
     */
    interface RuntimeBridge {
        void bootstrap();

        void receiveSettings(int entityId, String json);

        void receiveAsset(String path, String json);

        void receiveAssetUnavailable(String path, int retryAfterMs);

        void requestSettings(NpcModelSettings settings);

        void reload(String path);

        void restartPreview();

        boolean renderPreview(GuiGraphics graphics, NpcModelSettings settings, LivingEntity source,
                              String textureId, int x, int y, int width, int height,
                              String clip, float yaw);

        String resolvePreviewClip(NpcModelSettings settings, String configured);

        List<String> animationNames(NpcModelSettings settings);

        boolean renderWorld(LivingEntity npc, ResourceLocation model, float bodyYaw, float partialTick,
                            PoseStack poseStack, MultiBufferSource bufferSource, int packedLight);

        boolean isWorldRenderActive(LivingEntity npc);

        void clientTick();

        /**
         * The only default method is a no-op, so an implementation may leave pruning out.
         */
        default void pruneRuntimeEntities(Level level) {
        }

        void clearRuntimeState();

        void scenePreviewTime(LivingEntity owner, String clip, String token, double seconds);

        boolean renderScenePreview(LivingEntity owner, NpcModelSettings settings, ResourceLocation fallbackTexture,
                                   float previewYaw, PoseStack poseStack, MultiBufferSource bufferSource,
                                   int packedLight);

        void releaseScenePreview(LivingEntity owner);
    }

    /**
     * The scene preview forwarders follow the same read-once, disable-on-Throwable pattern as the
     * methods above.
     */
    public static void scenePreviewTime(LivingEntity owner, String clip, String token, double seconds) {
        RuntimeBridge current = bridge;
        if (current == null) {
            return;
        }
        try {
            current.scenePreviewTime(owner, clip, token, seconds);
        } catch (Throwable throwable) {
            disable("scene preview time", throwable);
        }
    }

    public static boolean renderScenePreview(LivingEntity owner, NpcModelSettings settings,
                                             ResourceLocation fallbackTexture, float previewYaw,
                                             PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        RuntimeBridge current = bridge;
        if (current == null) {
            return false;
        }
        try {
            return current.renderScenePreview(owner, settings, fallbackTexture, previewYaw,
                    poseStack, bufferSource, packedLight);
        } catch (Throwable throwable) {
            disable("scene preview render", throwable);
            return false;
        }
    }

    public static void releaseScenePreview(LivingEntity owner) {
        RuntimeBridge current = bridge;
        if (current == null) {
            return;
        }
        try {
            current.releaseScenePreview(owner);
        } catch (Throwable throwable) {
            disable("scene preview release", throwable);
        }
    }

    /**
     * Unwraps one level of InvocationTargetException when it has a cause, so the log names the
     * constructor's own exception rather than the reflection wrapper.
     */
    private static Throwable unwrap(Throwable throwable) {
        return throwable instanceof InvocationTargetException invocation && invocation.getCause() != null
                ? invocation.getCause() : throwable;
    }

    /**
     * Any Throwable, including linkage errors, counts as the class being absent.
     */
    private static boolean classPresent(String name) {
        try {
            loadClass(name, false);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Tries the thread's context loader first and falls back to this class's own loader. When both
     * are the same loader, the miss is rethrown instead of repeating the lookup, and a null
     * context loader goes straight to the own loader. Errors other than ClassNotFoundException are
     * not caught here.
     */
    private static Class<?> loadClass(String name, boolean initialize) throws ClassNotFoundException {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        ClassLoader own = GeckoLibCompat.class.getClassLoader();
        if (context != null) {
            try {
                return Class.forName(name, initialize, context);
            } catch (ClassNotFoundException ignored) {
                if (context == own) {
                    throw ignored;
                }
            }
        }
        return Class.forName(name, initialize, own);
    }
}
