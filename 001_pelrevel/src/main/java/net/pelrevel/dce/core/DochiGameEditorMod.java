/*
 * Holds the mod ID and two static helpers. configureServerRoot records the running server's
 * absolute, normalized directory with DochiEditorPaths and then runs DefaultContentInstaller on
 * it. log appends timestamped lines to dce-debug.log under the editor root.
 */
package net.pelrevel.dce.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;

import net.minecraft.server.MinecraftServer;

public final class DochiGameEditorMod {
    public static final String MODID = "cobble_npc_core";

    private DochiGameEditorMod() {
    }

    public static void configureServerRoot(MinecraftServer server) {
        // A null server leaves the recorded root and installed content untouched.
        if (server == null) {
            return;
        }
        Path serverRoot = server.getServerDirectory().toAbsolutePath().normalize();
        DochiEditorPaths.setServerGameRoot(serverRoot);
        DefaultContentInstaller.install(serverRoot);
    }

    /**
     * Never throws: I/O and runtime failures go to the debug logger and the message is dropped; a
     * null message writes an empty timestamped line.
     */
    public static void log(String message) {
        try {
            Path log = DochiEditorPaths.editorRoot().resolve("dce-debug.log").normalize();
            Files.createDirectories(log.getParent());
            String line = "[" + LocalDateTime.now() + "] " + (message == null ? "" : message) + System.lineSeparator();
            Files.writeString(log, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException | RuntimeException exception) {
            DochiGameEditorFabric.LOGGER.debug("Could not append DCE debug log", exception);
        }
    }
}
