/*
 * Copies bundled default files from the classpath folder dce_core_defaults into the editor root
 * under the game directory, creating folders as needed. Existing files are left in place, so user
 * edits survive each install. A missing resource or an IO error is logged, and the remaining files
 * are still tried.
 */
package net.pelrevel.dce.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

final class DefaultContentInstaller {
    /**
     * Bundled GUI layout filenames, copied into gui/ and matched case-insensitively by
     * isBundledGuiFile.
     */
    private static final List<String> GUI = List.of(
            "default_dialogue_gui.json",
            "default_shop_gui.json",
            "default_scene_gui.json",
            "default_popup_gui.json",
            "default_remnant_msg_gui.json",
            "default_teleporter_gui.json",
            "default_faction_gui.json",
            "default_stat_gui.json",
            "default_quest_journal_gui.json",
            "default_tooltip_gui.json");
    private static final String RESOURCE_PREFIX = "/dce_core_defaults/";

    private DefaultContentInstaller() {}

    static boolean isBundledGuiFile(String filename) {
        return GUI.stream().anyMatch(name -> name.equalsIgnoreCase(filename));
    }

    static void install() {
        install(DochiPlatform.gameDir());
    }

    /**
     * Installs the GUI files, pages 1 to 5 of the default dialogue set, and the sample shop,
     * scene, quest pack, settings and message files. Each is resolved relative to the editor root.
     */
    static void install(Path gameDir) {
        Path root = DochiEditorPaths.editorRoot(gameDir);
        for (String file : GUI) {
            copyIfMissing(root, "gui/" + file);
        }
        for (int page = 1; page <= 5; page++) {
            copyIfMissing(root, "dialogue_sets/default_set/" + page + ".json");
        }
        copyIfMissing(root, "npc_shops/default_sample_shop_npc.json");
        copyIfMissing(root, "scene/sample_intro.json");
        copyIfMissing(root, "scene/sample_world_offset.json");
        copyIfMissing(root, "quests/default_sample_quest_pack/pack.json");
        copyIfMissing(
                root,
                "quests/default_sample_quest_pack/quests/gather_apples.json"
        );
        copyIfMissing(root, "settings/reload_policy.json");
        copyIfMissing(root, "factions/settings.json");
        copyIfMissing(root, "settings/defaults.json");
        copyIfMissing(root, "bank/settings.json");
        copyIfMissing(root, "currency/hud_layouts/hud_components.json");
        copyIfMissing(root, "items/settings.json");
        copyIfMissing(root, "remnant_msg/messages/sample_message.json");
    }

    /**
     * The resource path is also the relative target path: gui/default_shop_gui.json is read from
     * /dce_core_defaults/gui/default_shop_gui.json and written to root/gui/default_shop_gui.json.
     * Files.copy without options refuses to replace an existing file.
     */
    private static void copyIfMissing(Path root, String resource) {
        Path target = root.resolve(resource);
        if (Files.exists(target)) {
            return;
        }
        try (InputStream input = DefaultContentInstaller.class
                .getResourceAsStream(RESOURCE_PREFIX + resource)) {
            if (input == null) {
                DochiGameEditorFabric.LOGGER.warn(
                        "Missing DCE default {}",
                        resource
                );
                return;
            }
            Files.createDirectories(target.getParent());
            Files.copy(input, target);
        } catch (FileAlreadyExistsException ignored) {
            // The file appeared after the existence check; keep it.
        } catch (IOException error) {
            DochiGameEditorFabric.LOGGER.warn(
                    "Could not install DCE default {}",
                    resource,
                    error
            );
        }
    }
}
