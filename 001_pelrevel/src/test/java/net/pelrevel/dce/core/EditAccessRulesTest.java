package net.pelrevel.dce.core;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.dce.core.admin.DrmAdminAuthorization;
import net.pelrevel.dce.core.admin.DrmAdminConfig;
import net.pelrevel.dce.core.runtime.EditorLockManager;
import noppes.npcs.entity.EntityCustomNpc;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Who may edit what, dedicated server: NPC edit locks and the admin tool's authorization. */
class EditAccessRulesTest {
    @TempDir
    static Path dir;
    static StandInLoader loader;
    static ServerPlayer op, other, guest;

    @BeforeAll
    static void boot() {
        loader = StandInLoader.boot(Dist.DEDICATED_SERVER, dir, CobbleNpcMod.class);
        loader.startServer();
        op = loader.joinPlayer("Tester");
        other = loader.joinPlayer("Other");
        guest = loader.joinPlayer("Guest", 0);
    }

    @AfterAll
    static void stop() {
        loader.stop();
    }

    /** Only the holder's release frees a lock; the holder re-acquires; a lock past its five minutes goes to the next editor. */
    @Test
    void editLockReleaseAndExpiry() throws Exception {
        EntityCustomNpc npc = new EntityCustomNpc(EntityCustomNpc.type(), op.serverLevel());
        assertTrue(EditorLockManager.acquire(npc, op));
        EditorLockManager.release(npc, other);
        assertFalse(EditorLockManager.acquire(npc, other));
        assertEquals("Tester", EditorLockManager.ownerName(npc));
        assertTrue(EditorLockManager.acquire(npc, op));
        // Age the held lock to one millisecond past its end, as five idle minutes would.
        java.lang.reflect.Field locks = EditorLockManager.class.getDeclaredField("LOCKS");
        locks.setAccessible(true);
        Object lock = ((Map<?, ?>) locks.get(null)).get(npc.getUUID());
        java.lang.reflect.Field expires = lock.getClass().getDeclaredField("expiresAt");
        expires.setAccessible(true);
        expires.setLong(lock, System.currentTimeMillis() - 1);
        assertFalse(EditorLockManager.owns(npc, op));
        assertTrue(EditorLockManager.acquire(npc, other));
        assertEquals("Other", EditorLockManager.ownerName(npc));
    }

    /** The admin tool is for operators while the policy's master switch is on; a non-operator may not even target themself. */
    @Test
    void adminToolAuthorization() throws Exception {
        UUID someone = UUID.randomUUID();
        assertTrue(DrmAdminAuthorization.mayTarget(op, someone));
        assertFalse(DrmAdminAuthorization.mayOpen(guest));
        assertFalse(DrmAdminAuthorization.mayTarget(guest, guest.getUUID()));
        DrmAdminConfig.save(loader.server(), new DrmAdminConfig.Settings(false, true, true, true, true, true));
        assertFalse(DrmAdminAuthorization.mayOpen(op));
        assertFalse(DrmAdminAuthorization.mayTarget(op, op.getUUID()));
        DrmAdminConfig.save(loader.server(), DrmAdminConfig.Settings.DEFAULTS);
        assertTrue(DrmAdminAuthorization.mayOpen(op));
    }
}
