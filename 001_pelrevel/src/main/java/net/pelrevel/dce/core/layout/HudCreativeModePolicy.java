package net.pelrevel.dce.core.layout;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.pelrevel.dce.core.DochiEditorPaths;

/**
 * Whether survival HUD parts (health, food, replacement bars...) are drawn for a player in
 * creative or spectator mode. The switch lives in the HUD composition file
 * (hud/hud_composition.json under the editor root, "renderSurvivalHudInCreative"); it is read
 * once per game root and kept until {@link #invalidate()}, since the HUD asks every frame.
 */
public final class HudCreativeModePolicy {
    public static final String FILE_NAME = HudComposition.DEFAULT_ID + ".json";

    private static Path cachedRoot;
    private static boolean cachedValue;

    private HudCreativeModePolicy() {
    }

    public static synchronized boolean renderSurvivalHudInCreative(Path gameRoot) {
        Path root = (gameRoot == null ? Path.of(".") : gameRoot).toAbsolutePath().normalize();
        if (!root.equals(cachedRoot)) {
            cachedValue = load(root).renderSurvivalHudInCreative();
            cachedRoot = root;
        }
        return cachedValue;
    }

    /** Drops the cached value, so the next frame reads the file again (after an editor save). */
    public static synchronized void invalidate() {
        cachedRoot = null;
    }

    /** A missing or unreadable file is the default composition, which hides survival parts. */
    private static HudComposition load(Path gameRoot) {
        Path file = DochiEditorPaths.hud(gameRoot).resolve(FILE_NAME);
        if (!Files.isRegularFile(file)) return HudComposition.defaults();
        try {
            return HudComposition.fromJson(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException ignored) {
            return HudComposition.defaults();
        }
    }
}
