package net.pelrevel.dce.core;

import java.nio.file.Path;
import java.util.Optional;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.LoadingModList;

/**
 * The few loader facts core needs, asked of NeoForge in one place so that the rest of core names
 * no loader class. Optional integrations (legacy DRM, FTB Quests, CustomNPCs...) ask
 * {@link #isModLoaded(String)} before touching their classes.
 */
public final class DochiPlatform {
    private DochiPlatform() {
    }

    /**
     * The game directory (the server's working root on a dedicated server), where the editor root
     * config/dochi_rpg_maker lives.
     */
    public static Path gameDir() {
        return FMLPaths.GAMEDIR.get().toAbsolutePath().normalize();
    }

    /**
     * The loader's config directory (config/ under the game directory unless moved).
     */
    public static Path configDir() {
        return FMLPaths.CONFIGDIR.get().toAbsolutePath().normalize();
    }

    /**
     * The display name a loaded mod declares for itself; empty when no loaded mod has this id.
     */
    public static Optional<String> modDisplayName(String modId) {
        if (modId == null || modId.isBlank()) return Optional.empty();
        ModList mods = ModList.get();
        if (mods == null) return Optional.empty();
        return mods.getModContainerById(modId.trim()).map(container -> container.getModInfo().getDisplayName());
    }

    /**
     * True when a mod with this id is present. While the mods are still being constructed the
     * final mod list may not exist yet, so the list found at discovery answers instead.
     */
    public static boolean isModLoaded(String modId) {
        if (modId == null || modId.isBlank()) return false;
        String id = modId.trim();
        ModList mods = ModList.get();
        if (mods != null) return mods.isLoaded(id);
        LoadingModList loading = LoadingModList.get();
        return loading != null && loading.getModFileById(id) != null;
    }
}
