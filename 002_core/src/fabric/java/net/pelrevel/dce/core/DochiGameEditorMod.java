/*
 * Points the editor paths at a running server's directory, installs default content there, and
 * appends timestamped lines to a debug log under the editor root.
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

    /**
     * A null server leaves the current root untouched. Otherwise the root is set before
     * DefaultContentInstaller.install, so both use the same absolute path.
     */
    public static void configureServerRoot(MinecraftServer server) {
        if (server == null) {
            return;
        }
        Path root = server.method_3831().toAbsolutePath().normalize();
        DochiEditorPaths.setServerGameRoot(root);
        DefaultContentInstaller.install(root);
    }

    /**
     * Appends to dce-debug.log under editorRoot(), creating folders as needed, and a null message
     * writes an empty entry. I/O and runtime failures are only logged at debug level, so they
     * never reach the caller.
     */
    public static void log(String message) {
        try {
            Path logFile = DochiEditorPaths.editorRoot().resolve("dce-debug.log").normalize();
            Files.createDirectories(logFile.getParent());
            String line = "[" + LocalDateTime.now() + "] "
                    + (message == null ? "" : message) + System.lineSeparator();
            Files.writeString(logFile, line, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException | RuntimeException exception) {
            DochiGameEditorFabric.LOGGER.debug("Could not append DCE debug log", exception);
        }
    }
}
