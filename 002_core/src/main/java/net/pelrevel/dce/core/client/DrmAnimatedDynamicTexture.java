/*
 * Plays a strip animation on the client by copying one frame at a time from the full sheet into a
 * single frame-sized dynamic image, then uploading it. create builds the texture and shows frame
 * 0. tick then steps through frames by their own durations, and seek jumps to the frame for any
 * absolute tick of the loop. Both share sequence and frameTick. close stops further updates and
 * releases the sheet along with the image.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.asset.DrmTextureAnimationMetadata;
import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.Tickable;

/**
 * Owns one logical animation handle and the dynamic image it mutates.
 *
 * <p>The wrapper is client-only and closes the source strip after its GPU texture
 * is closed.</p>
 */
@Environment(EnvType.CLIENT)
final class DrmAnimatedDynamicTexture extends DynamicTexture implements Tickable {
    /**
     * The full source strip that frames are copied from; this object owns it and closes it in
     * close.
     */
    private final NativeImage sheet;
    private final DrmTextureAnimationMetadata.Spec animation;
    /**
     * Sum of all frame times, e.g. frames of 3 and 5 ticks give 8; kept at least 1 so the modulo
     * in seek never divides by zero when the list is empty or every time is 0.
     */
    private final long totalDuration;
    /**
     * Index of the frame currently shown; frameTick counts ticks already spent in it.
     */
    private int sequence;
    private int frameTick;
    private boolean closed;

    // Keep only the current frame resident. Source frames stay in the sheet.
    DrmAnimatedDynamicTexture(
            NativeImage sheet,
            DrmTextureAnimationMetadata.Spec animation) {
        super(new NativeImage(
                animation.frameWidth(),
                animation.frameHeight(),
                true));
        this.sheet = sheet;
        this.animation = animation;
        long duration = 0;
        for (DrmTextureAnimationMetadata.Frame frame : animation.frames()) {
            duration += frame.time();
        }
        this.totalDuration = Math.max(1, duration);
    }

    static DrmAnimatedDynamicTexture create(
            NativeImage sheet,
            DrmTextureAnimationMetadata.Spec animation) {
        // Stays null if the constructor throws, which tells the catch block whether only the sheet
        // or the whole texture must be released.
        DrmAnimatedDynamicTexture texture = null;
        try {
            texture = new DrmAnimatedDynamicTexture(sheet, animation);
            // Complete frame 0 before the handle is handed out or ticked.
            texture.initialize();
            return texture;
        } catch (LinkageError | RuntimeException exception) {
            // Before the texture exists nothing else owns the sheet, so it is closed here; after
            // that, texture.close releases both the image and the sheet.
            if (texture == null) {
                sheet.close();
            } else {
                texture.close();
            }
            // Rethrown after cleanup so the caller still sees the failure and never gets a
            // half-built handle.
            throw exception;
        }
    }

    private void initialize() {
        // Needs at least one frame; an empty list throws here and create then closes the texture.
        copyFrame(animation.frames().get(0));
        ClientImageCompat.upload(this);
    }

    @Override
    public void tick() {
        // A single frame never changes, so there is nothing to copy or upload.
        if (closed || animation.frames().size() < 2) {
            return;
        }

        DrmTextureAnimationMetadata.Frame current = animation.frames().get(sequence);
        frameTick++;
        // With a frame time of 3, the first two ticks return here and the third advances to the
        // next frame.
        if (frameTick < current.time()) {
            return;
        }
        frameTick = 0;
        // Wraps from the last frame back to frame 0.
        sequence = (sequence + 1) % animation.frames().size();
        copyFrame(animation.frames().get(sequence));
        ClientImageCompat.upload(this);
    }

    /** Jumps to the frame shown at the given tick of the looping animation. */
    void seek(double animationTick) {
        if (closed || animation.frames().isEmpty() || !Double.isFinite(animationTick)) {
            return;
        }
        // Negative ticks clamp to 0 and fractions round down before wrapping; with durations 3 and
        // 5, tick 13.4 gives 13 % 8 = 5, which skips frame 0 (5 - 3 = 2) and lands in frame 1 at
        // tick 2.
        long elapsed = (long) Math.floor(Math.max(0D, animationTick)) % totalDuration;
        int nextSequence = 0;
        int nextTick = 0;
        for (int index = 0; index < animation.frames().size(); index++) {
            int frameDuration = animation.frames().get(index).time();
            if (elapsed < frameDuration) {
                nextSequence = index;
                nextTick = (int) elapsed;
                break;
            }
            elapsed -= frameDuration;
        }
        // Set even when the frame stays the same, so later tick calls count on from the sought
        // position.
        this.frameTick = nextTick;
        // Same frame: the pixels are already correct, so the copy and upload are skipped.
        if (sequence == nextSequence) {
            return;
        }
        sequence = nextSequence;
        copyFrame(animation.frames().get(sequence));
        ClientImageCompat.upload(this);
    }

    private void copyFrame(DrmTextureAnimationMetadata.Frame frame) {
        NativeImage target = ClientImageCompat.dynamicPixels(this);
        if (target == null) {
            // No pixel buffer to write into.
            return;
        }
        // The source rectangle's corner comes from the spec for this frame, and its size is the
        // fixed frame size.
        ClientImageCompat.copySubRect(sheet, animation.sourceX(frame), animation.sourceY(frame),
                animation.frameWidth(), animation.frameHeight(), target);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        // Set before releasing anything, so repeated close calls, tick and seek all return early
        // from here on.
        closed = true;
        try {
            super.close();
        } finally {
            // Close the source even if closing the dynamic image throws.
            sheet.close();
        }
    }
}
