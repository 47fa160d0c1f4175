/*
 * Exercises trainer cooldown bookkeeping on a dedicated server with two players and Cobblemon NPC
 * entities, using the loader's ticks as the clock. The cooldown's scope decides where its end is
 * kept: player scope in each player's persistent data, and NPC scope on the NPC so every player
 * sees it. A tie starts no cooldown, while win, loss, flee and capture each start one, and expired
 * entries are dropped from storage.
 */
package net.pelrevel.cobblenpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import java.nio.file.Path;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.pelrevel.cobblenpc.CobbleTrainerOptions.Cooldown;
import net.pelrevel.dce.core.DochiPersistentData;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Server boot: trainer cooldown scopes, the outcomes that start one, expiry and survival across a respawn. */
class TrainerCooldownTest {
    @TempDir static Path dir;
    static StandInLoader loader;
    static ServerPlayer a, b;

    @BeforeAll
    static void boot() {
        loader = StandInLoader.boot(Dist.DEDICATED_SERVER, dir, CobbleNpcMod.class);
        loader.startServer();
        a = loader.joinPlayer("Ann", 0);
        b = loader.joinPlayer("Bob", 0);
    }

    static NPCEntity npc() {
        // A fresh NPC per call, so cooldowns recorded by other tests never apply to it.
        NPCEntity npc = new NPCEntity(CobblemonEntities.NPC, a.level());
        a.level().addFreshEntity(npc);
        return npc;
    }

    @Test
    void cooldownSurvivesTheEditorsSaveLayout() {
        // The editor nests the cooldown under trainerOptions.encounterPolicy, and decode must lift
        // it into options().cooldown().
        CobbleTrainerData edited = CobbleTrainerJsonCodec.decode(
                "{\"trainerOptions\":{\"encounterPolicy\":{\"cooldown\":{\"ticks\":600,\"scope\":\"npc\"}}}}");
        assertEquals(new Cooldown(600, "npc"), edited.options().cooldown());
        // What save, apply and apply_draft store is the encoded profile.
        assertEquals(new Cooldown(600, "npc"), CobbleTrainerJsonCodec.decode(CobbleTrainerJsonCodec.encode(edited)).options().cooldown());
    }

    @Test
    void playerScopeIsPerPlayerAndOnlyCompletedOutcomesCount() {
        NPCEntity npc = npc();
        Cooldown cooldown = new Cooldown(600, "player");
        // The tie leaves the second player without a cooldown, while the win starts one for the
        // first.
        TrainerBattleCooldowns.finished(b, npc, cooldown, "tie");
        TrainerBattleCooldowns.finished(a, npc, cooldown, "win");
        loader.tick(100);
        // 600 ticks minus the 100 elapsed leaves 500 for the winner.
        assertEquals(500, TrainerBattleCooldowns.remaining(a, npc, cooldown));
        assertEquals(0, TrainerBattleCooldowns.remaining(b, npc, cooldown));
        // A zero-tick cooldown reports nothing left even though an entry was recorded.
        assertEquals(0, TrainerBattleCooldowns.remaining(a, npc, new Cooldown(0, "player")));
        // A Clone event with wasDeath true, copying from the winner to the other player, carries
        // the entry over, so the copy now reports 500 too.
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(b, a, true));
        assertEquals(500, TrainerBattleCooldowns.remaining(b, npc, cooldown));
    }

    @Test
    void npcScopeIsSharedAndExpiredEntriesAreDropped() {
        NPCEntity npc = npc(), other = npc();
        Cooldown shared = new Cooldown(20, "npc");
        // Under npc scope a capture by one player blocks the other player as well, but only on
        // that NPC.
        TrainerBattleCooldowns.finished(a, npc, shared, "capture");
        assertEquals(20, TrainerBattleCooldowns.remaining(b, npc, shared));
        assertEquals(0, TrainerBattleCooldowns.remaining(b, other, shared));
        Cooldown mine = new Cooldown(20, "player");
        // A flee also starts a player-scoped entry, here on the second NPC.
        TrainerBattleCooldowns.finished(a, other, mine, "flee");
        loader.tick(20);
        // After 20 ticks the shared cooldown reads zero and its key has been removed from the
        // NPC's extra data.
        assertEquals(0, TrainerBattleCooldowns.remaining(b, npc, shared));
        assertFalse(CobbleNpcActorData.extra(npc).contains("CobbleNpcBattleCooldownUntil"));
        // The player's cooldown compound ends with a single key, the NPC's progress identity from
        // the loss, so the expired flee entry for the other NPC was dropped.
        TrainerBattleCooldowns.finished(a, npc, mine, "loss");
        assertEquals(java.util.Set.of(BattleSchedulerService.progressIdentity(npc.getUUID()).toString()),
                DochiPersistentData.get(a).getCompound("CobbleNpcTrainerCooldowns").getAllKeys());
    }
}
