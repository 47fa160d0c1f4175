package net.pelrevel.dce.core.admin;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Admin panel and admin mutations with the offline queue, client boot. */
class DrmAdminTest {
    static StandInLoader loader;
    static ServerPlayer admin;

    @BeforeAll
    static void boot(@TempDir Path dir) {
        loader = StandInLoader.boot(Dist.CLIENT, dir, net.pelrevel.cobblenpc.CobbleNpcMod.class);
        loader.startServer();
        loader.joinClient("Dev");
        admin = loader.clientPlayer();
    }

    /** The server answers one admin request per player every half second. */
    static void pause() {
        try {
            Thread.sleep(550);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    void f7OpensAdminPanel() {
        Minecraft mc = Minecraft.getInstance();
        // The admin key is an editor tool, off until the config screen turns it on.
        try {
            net.pelrevel.dce.core.client.DrmKeybindSettings.save(mc.gameDirectory.toPath(), true, false, false);
        } catch (java.io.IOException failure) {
            throw new AssertionError(failure);
        }
        pause();
        mc.keyboardHandler.keyPress(mc.getWindow().getWindow(), 296, 0, 1, 0);
        mc.keyboardHandler.keyPress(mc.getWindow().getWindow(), 296, 0, 0, 0);
        loader.tick(3);
        assertEquals("DrmAdminScreen", mc.screen == null ? "none" : mc.screen.getClass().getSimpleName(), admin.getReceivedMessages().toString());
    }

    @Test
    void mutationForOfflinePlayerIsQueuedAndReplayedOnLogin() {
        ServerPlayer alice = loader.joinPlayer("Alice", 0);
        UUID id = alice.getUUID();
        pause();
        DrmAdminNetwork.open();
        loader.tick(2);
        // The admin looks Alice up while she is online, so she stays known once she leaves.
        pause();
        DrmAdminNetwork.requestSnapshot(id);
        loader.tick(2);
        loader.leave(alice);
        DrmAdminSavedData data = DrmAdminSavedData.get(loader.server());
        pause();
        DrmAdminNetwork.mutate(id, data.revision(id), "tags", "add", "vip", "");
        loader.tick(2);
        assertEquals(1, data.revision(id), "the revision moves when the change is queued");
        // The admin screen words the result code.
        GuiGraphics graphics = new GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource());
        Minecraft.getInstance().screen.render(graphics, 0, 0, 0);
        assertTrue(graphics.drawnText().contains(I18n.get("screen.dochi.admin.status.queued")), graphics.drawnText()::toString);
        alice = loader.joinPlayer("Alice", 0);
        loader.tick(3);
        assertTrue(alice.getTags().contains("vip"));
        // A stale revision is refused.
        pause();
        DrmAdminNetwork.mutate(id, 0, "tags", "add", "late", "");
        loader.tick(2);
        assertFalse(alice.getTags().contains("late"));
    }
}
