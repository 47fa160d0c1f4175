/*
 * Gives client code static entry points to an optional renderer bridge that is loaded by
 * reflection. The bridge is created once, when the class initializes, and only if the GECKO_MARKER
 * class can be found. Each entry point copies bridge into a local, returns a neutral result
 * (nothing, false, an empty list or a fallback clip) when it is null, and otherwise delegates. Any
 * Throwable from the bridge sets bridge to null, and nothing here sets it again, so one failure
 * turns off every operation. Only the first failure is logged.
 */
package net.pelrevel.dce.core.client.npcmodel;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.npcmodel.NpcModelSettings;
import net.minecraft.class_1309;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

/**
 * GeckoLib가 있는 runtime에서만 렌더러 bridge를 reflection으로 로드하기 위한 경계.
 * GeckoLib가 없으면 bridge를 로드하지 않으므로 미설치 환경에서도 안전하다.
 */
@Environment(EnvType.CLIENT)
public final class GeckoLibCompat {
    /**
     * Only probed for presence, without initializing it.
     */
    private static final String GECKO_MARKER =
            "software.bernie.geckolib.GeckoLib";
    private static final String RUNTIME_BRIDGE =
            "net.pelrevel.dce.core.client.npcmodel.GeckoLibRuntimeBridge";
    /**
     * Shared by every operation, so at most one failure message is ever written.
     */
    private static volatile boolean failureLogged;
    /**
     * Assigned by the class initializer. volatile lets a disable on one thread be seen by callers
     * on others.
     */
    private static volatile RuntimeBridge bridge = loadBridge();

    private GeckoLibCompat() {}

    /**
     * Becomes false permanently after any failure, not only when the bridge could not be loaded.
     */
    public static boolean isAvailable() { return bridge != null; }

    public static void bootstrap() {
        // The local copy keeps a concurrent disable from nulling the reference between the null
        // check and the call.
        RuntimeBridge current = bridge;
        if (current == null) { return; }
        try {
            current.bootstrap();
        } catch (Throwable throwable) {
            disable("bootstrap", throwable);
        }
    }

    public static void receiveSettings(int entityId, String json) {
        RuntimeBridge current = bridge;
        if (current == null) { return; }
        try {
            current.receiveSettings(entityId, json);
        } catch (Throwable throwable) {
            disable("receive settings", throwable);
        }
    }

    public static void receiveAsset(String path, String json) {
        RuntimeBridge current = bridge;
        if (current == null) { return; }
        try {
            current.receiveAsset(path, json);
        } catch (Throwable throwable) {
            disable("receive asset", throwable);
        }
    }

    /**
     * Like the other void entry points, this does nothing without a bridge, so callers get no
     * signal that the request was dropped.
     */
    public static void requestSettings(NpcModelSettings settings) {
        RuntimeBridge current = bridge;
        if (current == null) { return; }
        try {
            current.requestSettings(settings);
        } catch (Throwable throwable) {
            disable("request settings", throwable);
        }
    }

    public static void reload(String path) {
        RuntimeBridge current = bridge;
        if (current == null) { return; }
        try {
            current.reload(path);
        } catch (Throwable throwable) {
            disable("reload asset", throwable);
        }
    }

    public static void restartPreview() {
        RuntimeBridge current = bridge;
        if (current == null) { return; }
        try {
            current.restartPreview();
        } catch (Throwable throwable) {
            disable("preview restart", throwable);
        }
    }

    public static boolean renderPreview(
            class_332 graphics, NpcModelSettings settings,
            class_1309 source, String textureId,
            int x, int y, int width, int height, String clip, float yawDegrees
    ) {
        // false is returned both when there is no bridge and when it threw. What a false from the
        // bridge itself means is up to the bridge.
        RuntimeBridge current = bridge;
        if (current == null) {
            return false;
        }
        try {
            return current.renderPreview(
                    graphics,
                    settings,
                    source,
                    textureId,
                    x,
                    y,
                    width,
                    height,
                    clip,
                    yawDegrees
            );
        } catch (Throwable throwable) {
            disable("preview render", throwable);
            return false;
        }
    }

    public static String resolvePreviewClip(
            NpcModelSettings settings,
            String requested
    ) {
        RuntimeBridge current = bridge;
        // The fallback is settings.clip("idle"), or the literal "idle" when settings is null.
        String fallback =
                settings == null ? "idle" : settings.clip("idle");
        if (current == null || settings == null) {
            // Without a bridge or settings, the requested clip is trimmed but not checked. For
            // example, " walk " gives "walk", and null or blank gives the fallback.
            return requested == null || requested.isBlank()
                    ? fallback
                    : requested.trim();
        }
        try {
            return current.resolvePreviewClip(settings, requested);
        } catch (Throwable throwable) {
            disable("preview clip validation", throwable);
            // On failure this returns the fallback, not the caller's requested clip.
            return fallback;
        }
    }

    public static void scenePreviewTime(
            class_1309 owner, String clip, String token, double tick
    ) {
        RuntimeBridge current = bridge;
        if (current == null) { return; }
        try {
            current.scenePreviewTime(owner, clip, token, tick);
        } catch (Throwable throwable) {
            disable("scene preview time", throwable);
        }
    }

    public static boolean renderScenePreview(
            class_1309 owner, NpcModelSettings settings,
            class_2960 fallbackTexture, float entityYaw,
            class_4587 poseStack, class_4597 buffers, int packedLight
    ) {
        RuntimeBridge current = bridge;
        if (current == null) { return false; }
        try {
            return current.renderScenePreview(
                    owner, settings, fallbackTexture, entityYaw,
                    poseStack, buffers, packedLight);
        } catch (Throwable throwable) {
            disable("scene preview render", throwable);
            return false;
        }
    }

    public static void releaseScenePreview(class_1309 owner) {
        RuntimeBridge current = bridge;
        if (current == null) { return; }
        try {
            current.releaseScenePreview(owner);
        } catch (Throwable throwable) {
            disable("scene preview release", throwable);
        }
    }

    public static List<String> animationNames(NpcModelSettings settings) {
        RuntimeBridge current = bridge;
        // null settings short-circuit before the bridge is called, so they never disable it.
        if (current == null || settings == null) { return List.of(); }
        try {
            return current.animationNames(settings);
        } catch (Throwable throwable) {
            disable("animation name listing", throwable);
            return List.of();
        }
    }

    public static boolean renderWorld(
            class_1309 npc, class_2960 fallbackTexture,
            float entityYaw, float partialTicks,
            class_4587 poseStack, class_4597 buffers, int packedLight
    ) {
        RuntimeBridge current = bridge;
        if (current == null) {
            return false;
        }
        try {
            return current.renderWorld(
                    npc,
                    fallbackTexture,
                    entityYaw,
                    partialTicks,
                    poseStack,
                    buffers,
                    packedLight
            );
        } catch (Throwable throwable) {
            disable("world render", throwable);
            return false;
        }
    }

    /**
     * 대상 NPC의 GeckoLib world render가 활성 상태인지 bridge에 조회한다.
     */
    public static boolean isWorldRenderActive(class_1309 npc) {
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
     * Package-private hooks. They follow the same null-check and disable pattern as the public
     * methods.
     */
    static void clientTick() {
        RuntimeBridge current = bridge;
        if (current == null) { return; }
        try {
            current.clientTick();
        } catch (Throwable throwable) {
            disable("client tick", throwable);
        }
    }

    static void clearRuntimeState() {
        RuntimeBridge current = bridge;
        if (current == null) { return; }
        try {
            current.clearRuntimeState();
        } catch (Throwable throwable) {
            disable("runtime state clear", throwable);
        }
    }

    /**
     * Checks for the marker without initializing it, then loads and initializes the bridge class
     * and calls its no-argument constructor. Any Throwable along the way, including a failed cast
     * to RuntimeBridge, yields null and is logged.
     */
    private static RuntimeBridge loadBridge() {
        if (!classPresent(GECKO_MARKER)) { return null; }
        try {
            return (RuntimeBridge) loadClass(RUNTIME_BRIDGE, true)
                    .getDeclaredConstructor()
                    .newInstance();
        } catch (Throwable throwable) {
            // Exceptions thrown inside the constructor reach this point wrapped in
            // InvocationTargetException, so they are unwrapped to log the real cause.
            logFailure("bridge initialization", unwrap(throwable));
            return null;
        }
    }

    private static void disable(String operation, Throwable throwable) {
        // Cleared before logging, so other threads stop calling the bridge as soon as possible.
        bridge = null;
        logFailure(operation, unwrap(throwable));
    }

    private static void logFailure(String operation, Throwable cause) {
        // Double-checked: the volatile read skips locking once a message has been written, and the
        // locked recheck ensures that threads failing at the same time log only once.
        if (failureLogged) { return; }
        synchronized (GeckoLibCompat.class) {
            if (failureLogged) { return; }
            failureLogged = true;
            DochiGameEditorMod.log("GeckoLib compatibility disabled during "
                    + operation + ": " + cause.getClass().getSimpleName()
                    + ": " + cause.getMessage());
        }
    }

    /**
     * Unwraps only one level, and only when a cause exists. An InvocationTargetException without a
     * cause is returned as is.
     */
    private static Throwable unwrap(Throwable throwable) {
        return throwable instanceof InvocationTargetException invocation
                && invocation.getCause() != null
                ? invocation.getCause() : throwable;
    }

    /**
     * Any Throwable, not just ClassNotFoundException, counts as the class being absent.
     */
    private static boolean classPresent(String className) {
        try {
            loadClass(className, false);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Tries the thread's context loader first and falls back to this class's own loader. When both
     * are the same loader, the failure is rethrown instead of repeating the lookup. A null context
     * loader goes straight to the own loader.
     */
    private static Class<?> loadClass(
            String className, boolean initialize
    ) throws ClassNotFoundException {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        ClassLoader own = GeckoLibCompat.class.getClassLoader();
        if (context != null) {
            try {
                return Class.forName(className, initialize, context);
            } catch (ClassNotFoundException ignored) {
                if (context == own) { throw ignored; }
            }
        }
        return Class.forName(className, initialize, own);
    }

    @Environment(EnvType.CLIENT)
    interface RuntimeBridge {
        void bootstrap();
        void receiveSettings(int entityId, String json);
        void receiveAsset(String path, String json);
        void requestSettings(NpcModelSettings settings);
        void reload(String path);
        void restartPreview();
        boolean renderPreview(
                class_332 graphics,
                NpcModelSettings settings,
                class_1309 source,
                String textureId,
                int x,
                int y,
                int width,
                int height,
                String clip,
                float yawDegrees
        );
        String resolvePreviewClip(NpcModelSettings settings, String requested);
        void scenePreviewTime(
                class_1309 owner, String clip, String token, double tick
        );
        boolean renderScenePreview(
                class_1309 owner, NpcModelSettings settings,
                class_2960 fallbackTexture, float entityYaw,
                class_4587 poseStack, class_4597 buffers, int packedLight);
        void releaseScenePreview(class_1309 owner);
        List<String> animationNames(NpcModelSettings settings);
        boolean renderWorld(
                class_1309 npc,
                class_2960 fallbackTexture,
                float entityYaw,
                float partialTicks,
                class_4587 poseStack,
                class_4597 buffers,
                int packedLight
        );
        boolean isWorldRenderActive(class_1309 npc);
        void clientTick();
        void clearRuntimeState();
    }
}
