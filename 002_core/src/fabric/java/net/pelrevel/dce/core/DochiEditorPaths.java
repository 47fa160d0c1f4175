/*
 * Builds the absolute paths for editor data under <game root>/config/dochi_rpg_maker, plus a
 * legacy root without the config folder. Each child path is a parent resolved and normalized, so
 * results are absolute and free of . and .. segments. No-argument overloads use serverGameRoot,
 * which is set from the platform game directory at mod init and from the server directory at
 * server start, and fall back to the working directory while it is null. display builds the
 * relative text shown to users, not a file location.
 */
package net.pelrevel.dce.core;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;

public final class DochiEditorPaths {
    public static final String CONFIG_FOLDER = "config";
    public static final String DATA_FOLDER = "dochi_rpg_maker";
    public static final String DISPLAY_ROOT = CONFIG_FOLDER + "/" + DATA_FOLDER;
    /**
     * volatile so a root set on one thread is seen by readers on another. null means unset.
     */
    private static volatile Path serverGameRoot;

    private DochiEditorPaths() {
    }

    public static Path editorRoot(Path gameRoot) {
        // A null game root means the working directory. For example, null with working directory
        // /srv/mc gives /srv/mc/config/dochi_rpg_maker.
        Path root = gameRoot == null ? Path.of(".") : gameRoot;
        return root.toAbsolutePath().normalize()
                .resolve(CONFIG_FOLDER).resolve(DATA_FOLDER).normalize();
    }

    /**
     * Older layout without the config folder, for example /srv/mc/dochi_rpg_maker for the same
     * game root.
     */
    public static Path legacyEditorRoot(Path gameRoot) {
        Path root = gameRoot == null ? Path.of(".") : gameRoot;
        return root.toAbsolutePath().normalize().resolve(DATA_FOLDER).normalize();
    }

    public static Path editorRoot() {
        // Read once into a local, so a concurrent setServerGameRoot cannot change the value
        // between the null check and its use.
        Path root = serverGameRoot;
        return editorRoot(root == null ? Path.of(".") : root);
    }

    /**
     * Stored already absolute and normalized. null clears it back to the working-directory
     * fallback.
     */
    public static void setServerGameRoot(Path gameRoot) {
        serverGameRoot = gameRoot == null
                ? null
                : gameRoot.toAbsolutePath().normalize();
    }

    public static Path dialogueSets(Path gameRoot) {
        return editorRoot(gameRoot).resolve("dialogue_sets").normalize();
    }

    public static Path gui(Path gameRoot) {
        return editorRoot(gameRoot).resolve("gui").normalize();
    }

    public static Path npcShops(Path gameRoot) {
        return editorRoot(gameRoot).resolve("npc_shops").normalize();
    }

    public static Path mobs(Path gameRoot) {
        return editorRoot(gameRoot).resolve("mobs").normalize();
    }

    /**
     * Like the other no-argument overloads, this follows whatever root editorRoot() currently
     * resolves to, so calls before and after server start can return different folders.
     */
    public static Path mobs() {
        return editorRoot().resolve("mobs").normalize();
    }

    public static Path legacyMobModels(Path gameRoot) {
        return editorRoot(gameRoot).resolve("mob_models").normalize();
    }

    public static Path legacyMobModels() {
        return editorRoot().resolve("mob_models").normalize();
    }

    public static Path assets(Path gameRoot) {
        return editorRoot(gameRoot).resolve("assets").normalize();
    }

    public static Path assets() {
        return editorRoot().resolve("assets").normalize();
    }

    public static Path textures(Path gameRoot) {
        // textures sits under assets, so the result ends in
        // config/dochi_rpg_maker/assets/textures.
        return assets(gameRoot).resolve("textures").normalize();
    }

    public static Path textures() {
        return assets().resolve("textures").normalize();
    }

    public static Path teleporters(Path gameRoot) {
        return editorRoot(gameRoot).resolve("teleporters").normalize();
    }

    public static Path stats(Path gameRoot) {
        return editorRoot(gameRoot).resolve("stats").normalize();
    }

    public static Path statSets(Path gameRoot) {
        return stats(gameRoot).resolve("sets").normalize();
    }

    public static Path items(Path gameRoot) {
        return editorRoot(gameRoot).resolve("items").normalize();
    }

    public static Path itemDefinitions(Path gameRoot) {
        return items(gameRoot).resolve("definitions").normalize();
    }

    public static Path currency(Path gameRoot) {
        return editorRoot(gameRoot).resolve("currency").normalize();
    }

    public static Path currencyDefinitions(Path gameRoot) {
        return currency(gameRoot).resolve("definitions").normalize();
    }

    public static Path currencyHudLayouts(Path gameRoot) {
        return currency(gameRoot).resolve("hud_layouts").normalize();
    }

    /**
     * Older folder name inside currency, kept apart from hud_layouts, which currencyHud now
     * returns.
     */
    public static Path legacyCurrencyHud(Path gameRoot) {
        return currency(gameRoot).resolve("hud").normalize();
    }

    public static Path hud(Path gameRoot) {
        return editorRoot(gameRoot).resolve("hud").normalize();
    }

    public static Path hudDefinitions(Path gameRoot) {
        return hud(gameRoot).resolve("definitions").normalize();
    }

    public static Path hudVanillaDefinitions(Path gameRoot) {
        return hudDefinitions(gameRoot).resolve("vanilla").normalize();
    }

    public static Path hudCustomDefinitions(Path gameRoot) {
        return hudDefinitions(gameRoot).resolve("custom").normalize();
    }

    /**
     * Alias that resolves to hud_layouts, not to the hud folder returned by legacyCurrencyHud.
     */
    @Deprecated
    public static Path currencyHud(Path gameRoot) {
        return currencyHudLayouts(gameRoot);
    }

    public static Path settings(Path gameRoot) {
        return editorRoot(gameRoot).resolve("settings").normalize();
    }

    public static Path settings() {
        return editorRoot().resolve("settings").normalize();
    }

    public static Path remnantMsg(Path gameRoot) {
        return editorRoot(gameRoot).resolve("remnant_msg").normalize();
    }

    public static Path remnantMsgMessages(Path gameRoot) {
        return remnantMsg(gameRoot).resolve("messages").normalize();
    }

    public static Path remnantMsgPolicies(Path gameRoot) {
        return remnantMsg(gameRoot).resolve("policies").normalize();
    }

    /**
     * Alias for the shared gui folder directly under the editor root, not a folder inside
     * remnant_msg.
     */
    @Deprecated
    public static Path remnantMsgGui(Path gameRoot) {
        return gui(gameRoot);
    }

    /**
     * Returns user-facing text, not a file location. null or blank gives config/dochi_rpg_maker,
     * backslashes become slashes and .. segments collapse. For example " dialogue_sets\a.json "
     * gives config/dochi_rpg_maker/dialogue_sets/a.json, and an absolute child replaces the root,
     * since Path.resolve returns it unchanged.
     */
    public static String display(String childPath) {
        String clean = childPath == null ? "" : childPath.trim().replace('\\', '/');
        if (clean.isBlank()) {
            return DISPLAY_ROOT;
        }
        try {
            return Path.of(DISPLAY_ROOT).resolve(clean).normalize()
                    .toString().replace('\\', '/');
        } catch (InvalidPathException invalid) {
            return DISPLAY_ROOT + "/" + clean;
        }
    }
}
