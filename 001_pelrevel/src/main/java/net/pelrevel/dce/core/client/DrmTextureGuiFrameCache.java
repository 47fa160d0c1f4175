/*
 * Draws a supported GUI screen into an offscreen texture and then shows that texture in place of
 * redrawing the screen, capturing a new frame at most about once per 60 Hz interval. A caller
 * wraps each screen render in beforeRender and afterRender. beforeRender either composites the
 * cached texture and returns true, or points drawing at the cache target and returns false so the
 * caller draws the live screen into it. afterRender then rebinds the main target, marks the cache
 * ready and composites it. All state is static and tied to one active screen; onScreenClosing,
 * invalidate and any failure reset it, and while ENABLED is false every beforeRender call just
 * releases and returns false.
 */
package net.pelrevel.dce.core.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Set;

import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.logging.LogCooldown;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

/**
 * Captures a supported DRM screen into an FBO at its own cadence and reuses that texture between
 * refreshes. The cache is disabled by default through {@link #ENABLED}.
 */
public final class DrmTextureGuiFrameCache {
    private static final boolean ENABLED = false;
    /**
     * 16,666,667 ns is one sixtieth of a second, so a captured frame is reused for at most about
     * one 60 Hz frame before a new capture starts.
     */
    private static final long CACHE_REFRESH_NANOS = 16_666_667L;
    /**
     * If the gap since the previous beforeRender exceeds 16 ms, caching is skipped for that frame.
     * For example, a 20 ms frame clears cacheReady and renders live.
     */
    private static final long CACHE_ENABLE_MAX_FRAME_NANOS = 16_000_000L; // ~60 FPS or faster.
    /**
     * Matched against the exact runtime class name, so a subclass of one of these screens is not
     * cached.
     */
    private static final Set<String> CACHEABLE_SCREENS = Set.of(
            "net.pelrevel.dce.core.client.ConditionGroupEditorScreen",
            "net.pelrevel.dce.core.client.CurrencyEditorScreen",
            "net.pelrevel.dce.core.client.CurrencyHudEditScreen",
            "net.pelrevel.dce.core.client.EditorCurrencyPickerScreen",
            "net.pelrevel.dce.core.client.DefaultConfigsScreen",
            "net.pelrevel.dce.core.client.DialogueEditorScreen",
            "net.pelrevel.dce.core.client.DialogueRuntimeScreen",
            "net.pelrevel.dce.core.client.DochiRpgMakerConfigScreen",
            "net.pelrevel.dce.core.client.DrmQuestPickerScreen",
            "net.pelrevel.dce.core.client.EditorSelectScreen",
            "net.pelrevel.dce.core.client.EditorShortcutHelpScreen",
            "net.pelrevel.dce.core.client.FactionEditorScreen",
            "net.pelrevel.dce.core.client.FactionOverviewScreen",
            "net.pelrevel.dce.core.client.GuiMakerScreen",
            "net.pelrevel.dce.core.client.HudMakerScreen",
            "net.pelrevel.dce.core.client.NpcApplyTargetScreen",
            "net.pelrevel.dce.core.client.NpcShopEditorScreen",
            "net.pelrevel.dce.core.client.NpcShopSelectScreen",
            "net.pelrevel.dce.core.client.QuestEditorScreen",
            "net.pelrevel.dce.core.client.QuestJournalScreen",
            "net.pelrevel.dce.core.client.RegistryAssetPickerScreen",
            "net.pelrevel.dce.core.client.RemnantMsgEditorScreen",
            "net.pelrevel.dce.core.client.RemnantMsgSetterScreen",
            "net.pelrevel.dce.core.client.RemnantMsgWorldListScreen",
            "net.pelrevel.dce.core.client.TeleporterEditorScreen",
            "net.pelrevel.dce.core.client.TeleporterRuntimeScreen"
    );

    /**
     * The screen the cache currently belongs to; when a different screen arrives, ensureTarget
     * releases everything first.
     */
    private static Screen activeScreen;
    private static TextureTarget cacheTarget;
    /**
     * The main target saved in beforeRender, so afterRender rebinds the same target that capture
     * redirected away from.
     */
    private static RenderTarget captureMainTarget;
    private static int cacheWidth = -1;
    private static int cacheHeight = -1;
    /**
     * Long.MIN_VALUE marks that there is no previous frame. beforeRender then treats the delta as
     * Long.MAX_VALUE, so the first frame after a reset is never cached.
     */
    private static long previousFrameNanos = Long.MIN_VALUE;
    private static long cacheBuiltNanos = Long.MIN_VALUE;
    private static boolean cacheReady;
    /**
     * True only between a successful capture start in beforeRender and the matching afterRender.
     */
    private static boolean capturing;

    private DrmTextureGuiFrameCache() {
    }

    /**
     * @return true when the cached screen-space frame was composited and the caller must not repaint
     * the live screen this frame. False means the caller renders normally, either during capture or
     * because caching is disabled, unsuitable, or has temporarily backed off after a failure.
     */
    public static boolean beforeRender(Screen screen, GuiGraphics graphics) {
        if (!cacheable(screen)) {
            release();
            return false;
        }
        Minecraft client = Minecraft.getInstance();
        RenderTarget main = client == null ? null : client.getMainRenderTarget();
        // A failed target allocation returns false without releasing, so the next frame retries
        // the allocation.
        if (main == null || !ensureTarget(screen, main)) {
            return false;
        }
        long now = System.nanoTime();
        // Math.max clamps a negative clock difference to 0, which counts as a fast frame.
        long frameDelta = previousFrameNanos == Long.MIN_VALUE
                ? Long.MAX_VALUE
                : Math.max(0L, now - previousFrameNanos);
        previousFrameNanos = now;
        // Drops any capture left open by an earlier beforeRender whose afterRender never ran.
        capturing = false;
        captureMainTarget = null;
        if (frameDelta > CACHE_ENABLE_MAX_FRAME_NANOS) {
            cacheReady = false;
            return false;
        }
        // Reuse path. A cache built 10 ms ago gives 10,000,000 < 16,666,667, so the stored frame
        // is composited and the caller skips drawing.
        if (cacheReady && now - cacheBuiltNanos < CACHE_REFRESH_NANOS) {
            composite(graphics, main);
            return true;
        }
        try {
            // Pending draws are flushed into the current target before the switch, so they do not
            // end up inside the captured frame.
            graphics.flush();
            RenderSystem.colorMask(true, true, true, true);
            // The clear colour is set to transparent in ensureTarget, so areas the screen leaves
            // unpainted stay see-through when composited.
            cacheTarget.clear(Minecraft.ON_OSX);
            cacheTarget.bindWrite(true);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            capturing = true;
            captureMainTarget = main;
        } catch (RuntimeException exception) {
            // The main target is rebound before release destroys the cache target, so later
            // drawing does not go to a destroyed buffer.
            main.bindWrite(true);
            releaseAfterFailure("capture_begin", exception);
        }
        // Returns false both when capture starts and when it fails, so the caller always draws
        // live this frame, into the cache target or the main one.
        return false;
    }

    public static void afterRender(Screen screen, GuiGraphics graphics) {
        // Finishes only a capture begun for this same screen. A mismatch leaves the flags to be
        // cleared by the next beforeRender.
        if (!capturing || screen != activeScreen || captureMainTarget == null) {
            return;
        }
        RenderTarget main = captureMainTarget;
        try {
            graphics.flush();
            main.bindWrite(true);
            cacheReady = true;
            cacheBuiltNanos = System.nanoTime();
            // The live draw went into the cache target and not onto the screen, so the new frame
            // must be composited now to be visible this frame.
            composite(graphics, main);
        } catch (RuntimeException exception) {
            main.bindWrite(true);
            releaseAfterFailure("capture_finish", exception);
        } finally {
            capturing = false;
            captureMainTarget = null;
        }
    }

    public static void onScreenClosing(Screen screen) {
        if (screen == activeScreen) {
            release();
        }
    }

    private static boolean cacheable(Screen screen) {
        if (!ENABLED || screen == null) {
            return false;
        }
        String name = screen.getClass().getName();
        if (!CACHEABLE_SCREENS.contains(name)) {
            return false;
        }
        return true;
    }

    private static final LogCooldown TARGET_FAILURE_LOG = new LogCooldown();
    private static final LogCooldown FRAME_FAILURE_LOG = new LogCooldown();

    private static boolean ensureTarget(Screen screen, RenderTarget main) {
        if (activeScreen != screen) {
            release();
            activeScreen = screen;
            previousFrameNanos = Long.MIN_VALUE;
        }
        // Each dimension is clamped to at least 1 so that a zero-sized main target still gets a
        // valid texture.
        int width = Math.max(1, main.width);
        int height = Math.max(1, main.height);
        // An existing target of the same size is kept. A resize destroys it, allocates a new one
        // and marks the cache not ready.
        if (cacheTarget != null && cacheWidth == width && cacheHeight == height) {
            return true;
        }
        disposeTarget();
        try {
            cacheTarget = new TextureTarget(width, height, true, Minecraft.ON_OSX);
            cacheTarget.setClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            cacheWidth = width;
            cacheHeight = height;
            cacheReady = false;
            return true;
        } catch (RuntimeException exception) {
            disposeTarget();
            // Logging is gated by a cooldown, so repeated allocation failures do not each write a
            // log line.
            if (TARGET_FAILURE_LOG.tryAcquire()) {
                DochiGameEditorMod.log("[DRM_GUI_CACHE] target.failed type="
                        + exception.getClass().getSimpleName()
                        + " message=" + exception.getMessage());
            }
            return false;
        }
    }

    private static void composite(GuiGraphics graphics, RenderTarget main) {
        if (graphics == null || main == null || cacheTarget == null) {
            return;
        }
        graphics.flush();
        // The projection matrix is saved here and restored in the finally block, so the blit
        // cannot leave it changed for later GUI drawing.
        RenderSystem.backupProjectionMatrix();
        try {
            // Composite the captured frame with a premultiplied-alpha blend.
            RenderSystem.enableBlend();
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            cacheTarget.blitToScreen(
                    Math.max(1, main.width), Math.max(1, main.height), false);
        } finally {
            // Runs even if the blit throws, so default blending and the main target binding are
            // always restored for the caller.
            RenderSystem.defaultBlendFunc();
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.restoreProjectionMatrix();
            main.bindWrite(true);
        }
    }

    private static void releaseAfterFailure(String stage, RuntimeException exception) {
        if (FRAME_FAILURE_LOG.tryAcquire()) {
            DochiGameEditorMod.log("[DRM_GUI_CACHE] " + stage + ".failed type="
                    + exception.getClass().getSimpleName()
                    + " message=" + exception.getMessage());
        }
        // Any capture failure drops the whole cache, and the next frame starts again from
        // allocation with no previous frame.
        release();
    }

    /**
     * Full reset to the initial state. The next beforeRender treats its frame as the first and
     * renders live.
     */
    private static void release() {
        disposeTarget();
        activeScreen = null;
        captureMainTarget = null;
        previousFrameNanos = Long.MIN_VALUE;
        cacheBuiltNanos = Long.MIN_VALUE;
        cacheReady = false;
        capturing = false;
    }

    private static void disposeTarget() {
        if (cacheTarget != null) {
            try {
                cacheTarget.destroyBuffers();
            } catch (RuntimeException ignored) {
                // Failures while releasing the target are ignored.
            }
        }
        cacheTarget = null;
        cacheWidth = -1;
        cacheHeight = -1;
        cacheReady = false;
    }

    /**
     * Marks the cached frame as stale when the given screen is the active cached screen.
     */
    static void invalidate(Screen screen) {
        // Only a stale mark: the target stays allocated, and the next fast frame captures anew
        // because cacheReady is false.
        if (screen != null && screen == activeScreen) {
            cacheReady = false;
            cacheBuiltNanos = Long.MIN_VALUE;
        }
    }
}
