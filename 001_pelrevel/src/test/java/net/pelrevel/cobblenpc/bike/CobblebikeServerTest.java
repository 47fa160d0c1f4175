/*
 * Exercises the bike feature on a dedicated-server host that boot starts once for the whole class
 * and stop shuts down. Each test joins its own named player and works through the ride-key
 * handler, chat commands, the JSON preset storage, drained network payloads or the party-effect
 * evaluator. All tests share that one server and its temporary game directory. lastKey and
 * bikeNear read results back as the translation key of the newest chat line and the first bike
 * within eight blocks.
 */
package net.pelrevel.cobblenpc.bike;

import static org.junit.jupiter.api.Assertions.*;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.dce.core.ServerJsonStorage;
import noppes.npcs.entity.EntityCustomNpc;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Cobblebikes on a dedicated server: the ride key, world bikes, NPC rides, the preset file and the stats sync. */
class CobblebikeServerTest {
    /**
     * JUnit fills this static field with one temporary directory for the whole class, and boot
     * passes it to the loader as the game directory.
     */
    @TempDir
    static Path dir;
    static StandInLoader loader;

    @BeforeAll
    static void boot() {
        // Booted with the dedicated-server distribution and CobbleNpcMod as the mod under test;
        // startServer runs before any test joins a player.
        loader = StandInLoader.boot(Dist.DEDICATED_SERVER, dir, CobbleNpcMod.class);
        loader.startServer();
    }

    @AfterAll
    static void stop() {
        loader.stop();
    }

    /**
     * Gives the translation key of the player's newest chat line; with no messages, get(-1) throws
     * IndexOutOfBoundsException and the test fails.
     */
    static String lastKey(ServerPlayer player) {
        var messages = player.getReceivedMessages();
        var last = messages.get(messages.size() - 1);
        // Failures arrive wrapped in a red line.
        return ((MutableComponent) (last.getSiblings().isEmpty() ? last : last.getSiblings().get(0))).getKey();
    }

    static CobblebikeEntity bikeNear(ServerPlayer player) {
        // Searches a box grown by 8 blocks on every side of the player and takes the first bike
        // the level returns; with none in range, get(0) throws.
        return player.serverLevel().getEntitiesOfClass(CobblebikeEntity.class, player.getBoundingBox().inflate(8), b -> true).get(0);
    }

    @Test
    void rideKeyMountsAWorldBikeThatLetsPlayersOn() {
        ServerPlayer op = loader.joinPlayer("Placer");
        ServerPlayer rider = loader.joinPlayer("Rider", 0);
        // One block from the spot the place command below uses (20 64 20), so both the key handler
        // and bikeNear can reach the bike.
        rider.moveTo(20, 64, 21);
        // The key handler, with no kit and no bike in reach.
        CobblebikeItems.mountFromKey(rider);
        assertEquals("message.cobble_npc.cobblebike.mount_missing", lastKey(rider));
        // The op's command returns 1 on success; the dnpc access it sets keeps players off, which
        // the next key press confirms by leaving the rider unmounted.
        assertEquals(1, loader.runCommand(op, "/cobblebike world place normal dnpc 20 64 20"));
        CobblebikeEntity bike = bikeNear(rider);
        assertTrue(bike.isWorldBike());
        CobblebikeItems.mountFromKey(rider);
        assertNull(rider.getVehicle(), "a bike for NPCs only");
        // The access is changed by the bike's UUID, so the same key press now mounts the rider on
        // this exact entity.
        assertEquals(1, loader.runCommand(op, "/cobblebike world access " + bike.getUUID() + " everyone"));
        CobblebikeItems.mountFromKey(rider);
        assertSame(bike, rider.getVehicle());
        // The same place command sent by the rider returns 0, so this player cannot place world
        // bikes.
        assertEquals(0, loader.runCommand(rider, "/cobblebike world place normal everyone 20 64 30"));
        // A ridden bike reads the rider's jump input through a mixin accessor the stand-in host cannot apply.
        rider.stopRiding();
    }

    @Test
    void npcRidesNeedADochiNpcActor() {
        ServerPlayer op = loader.joinPlayer("Router");
        // A plain custom NPC, added to the level with no further setup.
        EntityCustomNpc npc = new EntityCustomNpc(EntityCustomNpc.type(), op.serverLevel());
        op.serverLevel().addFreshEntity(npc);
        // The drive command is refused for it: it returns 0, and the reply key below names the
        // missing requirement.
        assertEquals(0, loader.runCommand(op, "/cobblebike npc drive " + npc.getUUID() + " normal 10 64 10 12 64 12"));
        assertEquals("message.cobble_npc.cobblebike.npc.not_dnpc", lastKey(op));
    }

    @Test
    void presetSavesMustFollowTheStoredRevision() throws Exception {
        // The stored preset JSON carries a numeric revision that every save is checked against.
        String stored = ServerJsonStorage.load(CobblebikeSettings.KIND, CobblebikeSettings.FILE);
        JsonObject next = JsonParser.parseString(stored).getAsJsonObject();
        long revision = next.get("revision").getAsLong();
        // With a stored revision of 4, saving 6 throws IllegalArgumentException and saving 5
        // succeeds, so a save must carry exactly the stored revision plus one.
        next.addProperty("revision", revision + 2);
        assertThrows(IllegalArgumentException.class, () -> ServerJsonStorage.save(CobblebikeSettings.KIND, CobblebikeSettings.FILE, next.toString()));
        next.addProperty("revision", revision + 1);
        ServerJsonStorage.save(CobblebikeSettings.KIND, CobblebikeSettings.FILE, next.toString());
        // The file is looked at again at most twice a second.
        Thread.sleep(600);
        // Once the file is reread, current() reports the saved revision.
        assertEquals(revision + 1, CobblebikeSettingsRepository.current().revision());
    }

    @Test
    void playersAreSentTheBikeStats() {
        ServerPlayer player = loader.joinPlayer("Reader", 0);
        // The first drain throws away the payloads sent on join, so only those sent during the
        // next 10 ticks are searched.
        loader.drainPayloads(player);
        loader.tick(10);
        // orElseThrow fails the test when no stats payload arrived in those ticks.
        var stats = loader.drainPayloads(player).stream().filter(p -> p instanceof CobblebikeStatsPayload)
                .map(CobblebikeStatsPayload.class::cast).findFirst().orElseThrow();
        // The TRAIL stats sent must equal the tooltip stats built from the current TRAIL preset's
        // drive settings.
        assertEquals(CobblebikeTooltipStats.of(CobblebikeSettingsRepository.current().preset(CobblebikeStyle.TRAIL).drive()),
                stats.forStyle(CobblebikeStyle.TRAIL));
    }

    @Test
    void usingAKitGetsUpToTheDeploymentRecord() {
        ServerPlayer player = loader.joinPlayer("Kitted", 0);
        ItemStack kit = new ItemStack(CobblebikeItems.item(CobblebikeStyle.NORMAL));
        player.setItemInHand(InteractionHand.MAIN_HAND, kit);
        // Deployments are kept on the player through CobblebikeOwnership.Holder, which only a mixin gives ServerPlayer.
        assertThrows(ClassCastException.class, () -> kit.getItem().use(player.level(), player, InteractionHand.MAIN_HAND));
    }

    @Test
    void recoveryRuleHealsTheLeadOncePerInterval() {
        ServerPlayer rider = loader.joinPlayer("Healer", 0);
        // Registers a minimal eevee species with 55 base HP, enough for the Pokemon below to
        // initialize.
        PokemonSpecies.load(ResourceLocation.parse("cobblemon:eevee"), JsonParser.parseString("{\"baseStats\":{\"hp\":55},\"abilities\":[\"runaway\"]}").getAsJsonObject());
        Pokemon lead = new Pokemon(), second = new Pokemon();
        for (Pokemon pokemon : List.of(lead, second)) {
            pokemon.setSpecies(PokemonSpecies.getByName("eevee"));
            pokemon.setLevel(50);
            // Both start at 1 HP so any heal is visible, and each is added to the rider's party in
            // turn, lead first.
            pokemon.initialize().setCurrentHealth(1);
            PlayerExtensionsKt.party(rider).add(pokemon);
        }
        // Targets the LEAD party slot; the assertions treat 50 as a share of max health.
        var heal = new CobblebikeSettings.Effect(CobblebikeSettings.Kind.HEAL, 50f, 2, CobblebikeSettings.Target.LEAD, true);
        // One enabled rule wraps the heal, and the preset reuses the NORMAL preset's drive
        // settings.
        var preset = new CobblebikeSettings.Preset("Heal", CobblebikeSettingsRepository.current().preset(CobblebikeStyle.NORMAL).drive(),
                List.of(new CobblebikeSettings.Rule(true, new CobblebikeSettings.Condition("", "", "", 0, true), heal)));
        // A ridden bike runs this each tick, but it first reads the rider's jump key through a mixin accessor.
        var effects = new CobblebikePartyEffects();
        // The frame is evaluated once and reused for every tick below.
        var frame = CobblebikePartyEffects.evaluate(preset, rider);
        for (int tick = 0; tick < 39; tick++) effects.afterMove(frame, rider, true);
        // A still tick after 39 moving ones heals nothing, yet it does not reset the count: the
        // next moving tick heals.
        effects.afterMove(frame, rider, false);
        assertEquals(1, lead.getCurrentHealth(), "standing still does not count");
        effects.afterMove(frame, rider, true);
        // With max health M the lead gains round(M / 2), so for M = 100 it ends at 51 HP.
        assertEquals(1 + Math.round(lead.getMaxHealth() / 2F), lead.getCurrentHealth());
        // The second party member keeps 1 HP, because only the lead is targeted.
        assertEquals(1, second.getCurrentHealth());
    }
}
