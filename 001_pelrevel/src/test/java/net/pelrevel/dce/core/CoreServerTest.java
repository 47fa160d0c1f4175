/*
 * Runs server-side start-up and per-player jobs on a dedicated server shared by all tests in the
 * class. One test checks that a restart keeps a bundled config file the user has changed. The
 * others check that the /dce command takes an NPC edit lock, that logging out frees it and that a
 * player without permission gets no command.
 */
package net.pelrevel.dce.core;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.dce.core.runtime.EditorLockManager;
import noppes.npcs.entity.EntityCustomNpc;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Core jobs of the dedicated server: start-up content and per-player state. */
class CoreServerTest {
    @TempDir
    static Path dir;
    static StandInLoader loader;

    @BeforeAll
    static void boot() {
        // All three tests share this server, and the first one stops and restarts it.
        loader = StandInLoader.boot(Dist.DEDICATED_SERVER, dir, CobbleNpcMod.class);
        loader.startServer();
    }

    @AfterAll
    static void stop() {
        loader.stop();
    }

    /** The server start installs the bundled defaults and keeps a file the user changed. */
    @Test
    void startInstallsDefaultsWithoutOverwriting() throws Exception {
        // The start has already installed this default page under the temporary game root.
        Path page = dir.resolve("config/dochi_rpg_maker/dialogue_sets/default_set/1.json");
        assertTrue(Files.isRegularFile(page));
        Files.writeString(page, "{\"mine\":true}");
        // Restarting runs the install again over the user's change.
        loader.stop();
        loader.startServer();
        assertEquals("{\"mine\":true}", Files.readString(page));
    }

    /** Logging out releases the player's NPC edit lock. */
    @Test
    void logoutReleasesEditLock() {
        ServerPlayer op = loader.joinPlayer("Tester");
        EntityCustomNpc npc = new EntityCustomNpc(EntityCustomNpc.type(), op.serverLevel());
        op.serverLevel().addFreshEntity(npc);
        // runCommand returns the command's result, and 1 means the editor opened for this NPC's
        // UUID.
        assertEquals(1, loader.runCommand(op, "/dce editor " + npc.getUUID()));
        assertTrue(EditorLockManager.owns(npc, op));
        // The same NPC is then claimed by a second player, which only works if leaving released
        // the first lock.
        loader.leave(op);
        ServerPlayer other = loader.joinPlayer("Other");
        loader.runCommand(other, "/dce editor " + npc.getUUID());
        assertTrue(EditorLockManager.owns(npc, other));
    }

    /** A player without edit permission has no /dce command. */
    @Test
    void dceNeedsEditPermission() {
        ServerPlayer guest = loader.joinPlayer("Guest", 0);
        // A result of 0 shows the command did not run for a player joined with 0.
        assertEquals(0, loader.runCommand(guest, "/dce"));
    }
}
