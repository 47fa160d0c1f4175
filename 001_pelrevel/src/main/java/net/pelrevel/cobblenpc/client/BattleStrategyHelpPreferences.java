/*
 * Keeps two battle strategy help flags, hover tooltips (on by default) and whether the tutorial
 * was seen, in a properties file under the platform config directory. The file is read once when
 * the class loads, and each setter writes both flags back at once. A read error restores the
 * defaults; a write error is dropped, so the in-memory value lasts only for the session.
 */
package net.pelrevel.cobblenpc.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.pelrevel.dce.core.DochiPlatform;

final class BattleStrategyHelpPreferences {
    private static final Path FILE = DochiPlatform.configDir()
            .resolve("cobble_npc")
            .resolve("battle_strategy_help.properties");

    private static boolean hoverTooltips = true;
    private static boolean tutorialSeen;

    static {
        load();
    }

    private BattleStrategyHelpPreferences() {
    }

    static boolean hoverTooltips() {
        return hoverTooltips;
    }

    static boolean tutorialSeen() {
        return tutorialSeen;
    }

    static void setHoverTooltips(final boolean value) {
        hoverTooltips = value;
        save();
    }

    /**
     * Only ever sets the flag; no method here clears it.
     */
    static void setTutorialSeen() {
        tutorialSeen = true;
        save();
    }

    private static void load() {
        // Without a file the field defaults stay.
        if (!Files.isRegularFile(FILE)) return;
        final Properties values = new Properties();
        try (final InputStream input = Files.newInputStream(FILE)) {
            values.load(input);
            // Boolean.parseBoolean reads anything but "true" in any case as false, so a garbled
            // hover value turns tooltips off.
            hoverTooltips = Boolean.parseBoolean(values.getProperty("hover_tooltips", "true"));
            tutorialSeen = Boolean.parseBoolean(values.getProperty("tutorial_seen", "false"));
        } catch (IOException ignored) {
            hoverTooltips = true;
            tutorialSeen = false;
        }
    }

    private static void save() {
        final Properties values = new Properties();
        values.setProperty("hover_tooltips", Boolean.toString(hoverTooltips));
        values.setProperty("tutorial_seen", Boolean.toString(tutorialSeen));
        try {
            // Creates the folder first so the first save works on a fresh install.
            Files.createDirectories(FILE.getParent());
            try (final OutputStream output = Files.newOutputStream(FILE)) {
                values.store(output, "Cobble NPC battle strategy editor help preferences");
            }
        } catch (IOException ignored) {
        }
    }
}
