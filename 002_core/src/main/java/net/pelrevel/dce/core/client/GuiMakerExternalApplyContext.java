/*
 * Carries what an apply-manager screen needs: its title, the screen to return to, the target to
 * select first, the media targets, and a change callback. Each Target holds mutable media
 * settings. After an edit, changed(target) snapshots those fields into an immutable, normalized
 * MediaValue and passes it, with the target's key, to the callback. The constructor copies the
 * target list, but targets() returns that copy itself, so callers can modify it.
 */
package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.screens.Screen;

@Environment(EnvType.CLIENT)
final class GuiMakerExternalApplyContext {
    private final String title;
    private final Screen returnScreen;
    private final String initialTargetKey;
    private final Consumer<Change> onChange;
    private final List<Target> targets;

    GuiMakerExternalApplyContext(String title, Screen returnScreen, String initialTargetKey,
                                 List<Target> targets, Consumer<Change> onChange) {
        this.title = title == null || title.isBlank() ? "Apply Manager" : title;
        this.returnScreen = returnScreen;
        this.initialTargetKey = initialTargetKey == null ? "" : initialTargetKey;
        this.targets = targets == null ? new ArrayList<>() : new ArrayList<>(targets);
        // A no-op default, so changed never has to check for a null callback.
        this.onChange = onChange == null ? change -> {
        } : onChange;
    }

    String title() {
        return title;
    }

    Screen returnScreen() {
        return returnScreen;
    }

    String initialTargetKey() {
        return initialTargetKey;
    }

    List<Target> targets() {
        return targets;
    }

    /**
     * A null target is ignored, and the snapshot clamps out-of-range values before the callback
     * sees them.
     */
    void changed(Target target) {
        if (target != null) {
            onChange.accept(new Change(target.key, target.snapshot()));
        }
    }

    @Environment(EnvType.CLIENT)
    record Change(String targetKey, MediaValue media) {
    }

    @Environment(EnvType.CLIENT)
    record MediaValue(
            String mode,
            String image,
            String imageFit,
            boolean cropEnabled,
            int cropX,
            int cropY,
            int cropW,
            int cropH,
            int sourceW,
            int sourceH,
            String itemId,
            int itemCount,
            int itemSize) {
        /**
         * Normalizes every value: mode becomes "item" or "image" and fit becomes "contain" or
         * "stretch", so "tile" turns into stretch. Negative crop and source sizes become 0,
         * itemCount is kept in 1..999 and itemSize in 8..256, so 0 items gives 1 and size 300
         * gives 256.
         */
        MediaValue {
            mode = "item".equals(mode) ? "item" : "image";
            image = image == null ? "" : image;
            imageFit = "contain".equals(imageFit) ? "contain" : "stretch";
            cropX = Math.max(0, cropX);
            cropY = Math.max(0, cropY);
            cropW = Math.max(0, cropW);
            cropH = Math.max(0, cropH);
            sourceW = Math.max(0, sourceW);
            sourceH = Math.max(0, sourceH);
            itemId = itemId == null ? "" : itemId;
            itemCount = Math.max(1, Math.min(999, itemCount));
            itemSize = Math.max(8, Math.min(256, itemSize));
        }
    }

    @Environment(EnvType.CLIENT)
    static final class Target {
        /**
         * Key, label and preview types are fixed; the media fields below are not final, so they
         * can be set in place between snapshots.
         */
        final String key;
        final String label;
        final List<String> previewComponentTypes;
        String mode;
        String image;
        String imageFit;
        boolean cropEnabled;
        int cropX;
        int cropY;
        int cropW;
        int cropH;
        int sourceW;
        int sourceH;
        String itemId;
        int itemCount;
        int itemSize;

        Target(String key, String label, List<String> previewComponentTypes, MediaValue media) {
            this.key = key == null ? "" : key;
            // A missing label falls back to the already defaulted key.
            this.label = label == null ? this.key : label;
            this.previewComponentTypes = previewComponentTypes == null ? List.of() : List.copyOf(previewComponentTypes);
            // Default media: image mode, no image, stretch, no crop, one item at size 48.
            MediaValue safe = media == null ? new MediaValue("image", "", "stretch", false, 0, 0, 0, 0, 0, 0, "", 1, 48) : media;
            mode = safe.mode();
            image = safe.image();
            imageFit = safe.imageFit();
            cropEnabled = safe.cropEnabled();
            cropX = safe.cropX();
            cropY = safe.cropY();
            cropW = safe.cropW();
            cropH = safe.cropH();
            sourceW = safe.sourceW();
            sourceH = safe.sourceH();
            itemId = safe.itemId();
            itemCount = safe.itemCount();
            itemSize = safe.itemSize();
        }

        boolean previews(String componentType) {
            // Exact string match against the copied, immutable list.
            return previewComponentTypes.contains(componentType);
        }

        /**
         * Builds a new MediaValue on each call; the returned value is clamped, while the target
         * keeps whatever raw values were set.
         */
        MediaValue snapshot() {
            return new MediaValue(
                    mode,
                    image,
                    imageFit,
                    cropEnabled,
                    cropX,
                    cropY,
                    cropW,
                    cropH,
                    sourceW,
                    sourceH,
                    itemId,
                    itemCount,
                    itemSize);
        }
    }
}
