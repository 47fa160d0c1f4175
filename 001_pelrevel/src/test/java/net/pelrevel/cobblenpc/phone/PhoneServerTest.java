/*
 * Boots one dedicated server with the mod for the whole class and drives the Cobblephone through
 * item use, the /cobblephone command, dialogue action executors, entity interaction events and
 * direct service requests. Results are read from what the server sends back: state() drains the
 * player's outgoing payloads and parses the last phone State as JSON, so a null from it means
 * nothing was sent. Players and NPCs pile up in the shared server across tests, which is why each
 * test joins players under its own names. Ticking 20 times lets the phone's periodic checks for
 * offers and rings run before they are read.
 */
package net.pelrevel.cobblenpc.phone;

import static org.junit.jupiter.api.Assertions.*;

import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.api.npc.NPCClass;
import com.cobblemon.mod.common.api.storage.party.NPCPartyStore;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.pelrevel.cobblenpc.CobbleNpcActorData;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.dce.core.api.DialogueActionRegistry;
import noppes.npcs.entity.EntityCustomNpc;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Cobblephone on a dedicated server: the item, the command, dialogue actions and Cobblemon trainers. */
class PhoneServerTest {
    /**
     * Shared by every test as the server's root folder; the loader creates its config and world
     * files under it.
     */
    @TempDir
    static Path dir;
    static StandInLoader loader;

    @BeforeAll
    static void boot() {
        // Started once in BeforeAll and stopped in AfterAll, so state made by one test can still
        // be present in the next.
        loader = StandInLoader.boot(Dist.DEDICATED_SERVER, dir, CobbleNpcMod.class);
        loader.startServer();
    }

    @AfterAll
    static void stop() {
        loader.stop();
    }

    static ServerPlayer withPhone(String name) {
        // The second argument 0 marks a non-operator: commandOpensRegistersAndCalls shows
        // "Trainer" refused a register while "Op", joined without it, is allowed.
        ServerPlayer player = loader.joinPlayer(name, 0);
        var item = BuiltInRegistries.ITEM.get(ResourceLocation.parse("dochi_cobblemon_editor:cobblephone_gengar"));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        // Drains what the join itself sent, so a later state() call sees only payloads caused by
        // the test's own actions.
        loader.drainPayloads(player);
        return player;
    }

    /** The last phone state the player was sent. */
    static JsonObject state(ServerPlayer player) {
        // Draining empties the queue, so calling state() twice in a row returns null the second
        // time.
        List<PhoneNetworking.State> states = loader.drainPayloads(player).stream()
                .filter(p -> p instanceof PhoneNetworking.State).map(PhoneNetworking.State.class::cast).toList();
        // Only the newest State matters; earlier ones in the same drain are dropped.
        return states.isEmpty() ? null : JsonParser.parseString(states.get(states.size() - 1).json()).getAsJsonObject();
    }

    static EntityCustomNpc npc(ServerPlayer near, String name) {
        EntityCustomNpc npc = new EntityCustomNpc(EntityCustomNpc.type(), near.serverLevel());
        near.serverLevel().addFreshEntity(npc);
        // The profile JSON, with enabled true and the given name, is what the register and call
        // actions read from the NPC's extra data.
        CobbleNpcActorData.extra(npc).putString("CobbleNpcPhoneProfile", "{\"enabled\":true,\"name\":\"" + name + "\"}");
        return npc;
    }

    @Test
    void usingAPhoneOpensIt() {
        ServerPlayer player = withPhone("Caller");
        // Calls the item's use method directly instead of going through an interaction event.
        player.getMainHandItem().getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        JsonObject state = state(player);
        assertEquals("phone", state.get("kind").getAsString());
        assertTrue(state.get("open").getAsBoolean());
    }

    @Test
    void commandOpensRegistersAndCalls() {
        ServerPlayer player = withPhone("Trainer");
        // A command result of 1 is success; the player holding a phone gets an open state.
        assertEquals(1, loader.runCommand(player, "/cobblephone"));
        assertTrue(state(player).get("open").getAsBoolean());
        ServerPlayer bare = loader.joinPlayer("NoPhone", 0);
        loader.drainPayloads(bare);
        loader.runCommand(bare, "/cobblephone");
        // The player without a phone is sent no phone state at all.
        assertNull(state(bare));
        // Registering and calling need an operator.
        assertEquals(0, loader.runCommand(player, "/cobblephone call Trainer x"));
        ServerPlayer op = loader.joinPlayer("Op");
        EntityCustomNpc joey = npc(player, "Joey");
        // Registers the NPC by its UUID as a contact of the player named Trainer.
        assertEquals(1, loader.runCommand(op, "/cobblephone register Trainer " + joey.getUUID()));
        // The phone looks for offers once a second.
        loader.tick(20);
        JsonObject offer = state(player).getAsJsonObject("offer");
        assertEquals("Joey", offer.get("name").getAsString());
    }

    @Test
    void dialogueActionsRegisterAndRing() {
        ServerPlayer player = withPhone("Listener");
        EntityCustomNpc youngster = npc(player, "Ben");
        // The executors take the player, the NPC and an empty action JSON; registering sends an
        // updated contacts list at once.
        DialogueActionRegistry.executor("cobble_npc:phone_register").orElseThrow().execute(player, youngster, new JsonObject());
        JsonObject contact = state(player).getAsJsonArray("contacts").get(0).getAsJsonObject();
        assertEquals("Ben", contact.get("name").getAsString());
        DialogueActionRegistry.executor("cobble_npc:phone_call").orElseThrow().execute(player, youngster, new JsonObject());
        // The call is not sent right away; the ring only appears after the ticks.
        loader.tick(20);
        assertEquals("Ben", state(player).getAsJsonObject("ring").get("name").getAsString());
    }

    @Test
    void shiftUsingAPhoneOnACobblemonTrainerAddsIt() {
        ServerPlayer player = withPhone("Exchanger");
        NPCEntity trainer = new NPCEntity(CobblemonEntities.NPC, player.serverLevel());
        NPCClass type = new NPCClass(ResourceLocation.parse("cobblemon:hiker"));
        type.setParty((npc, level) -> new NPCPartyStore(npc));
        // A hiker class with an empty party store gives the entity enough setup to be used as a
        // Cobblemon trainer.
        trainer.setNpc(type);
        trainer.moveTo(player.getX() + 1, player.getY(), player.getZ());
        player.serverLevel().addFreshEntity(trainer);
        // The event path is taken only while sneaking, so shift is set before posting.
        player.setShiftKeyDown(true);
        var use = new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, trainer);
        NeoForge.EVENT_BUS.post(use);
        // Challenging is off by default here, so the first interaction is passed on and no contact
        // is added.
        assertEquals(InteractionResult.PASS, use.getCancellationResult(), "a trainer that cannot be challenged is no contact");
        trainer.getBattleConfiguration().setCanChallenge(true);
        use = new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, trainer);
        NeoForge.EVENT_BUS.post(use);
        assertEquals(InteractionResult.SUCCESS, use.getCancellationResult());
        // Cobblemon trainers are stored under an external id built from the source name and the
        // entity UUID.
        assertNotNull(PhoneService.book(player).contact(PhoneProfile.externalId("cobblemon", trainer.getUUID().toString())));
    }

    /** What the phone client sends; the network hands it to the service on the server thread. */
    static JsonObject send(ServerPlayer player, String action, String contact, String token, String value) {
        // Calls handle directly on the test thread and then returns the state reply, or null when
        // no State was sent.
        PhoneService.handle(player, new PhoneNetworking.Request(action, contact, token, value));
        return state(player);
    }

    /** An NPC contact that the player registered and that rings with a story call. */
    static JsonObject ring(ServerPlayer player) {
        EntityCustomNpc joey = npc(player, "Joey");
        DialogueActionRegistry.executor("cobble_npc:phone_register").orElseThrow().execute(player, joey, new JsonObject());
        DialogueActionRegistry.executor("cobble_npc:phone_call").orElseThrow().execute(player, joey, new JsonObject());
        loader.tick(20);
        return state(player).getAsJsonObject("ring");
    }

    @Test
    void ringsAreAnsweredTalkedThroughOrDeclined() {
        ServerPlayer player = withPhone("Talker");
        JsonObject ring = ring(player);
        String contact = ring.get("contact").getAsString();
        // A token that does not match the ring produces no state reply.
        assertNull(send(player, "answer", contact, "stale", ""), "a wrong token answers nothing");
        JsonObject call = send(player, "answer", contact, ring.get("token").getAsString(), "").getAsJsonObject("call");
        // A story call with no dialogue file opens on its topic; the second choice there hangs up.
        assertEquals("story", call.get("node").getAsString());
        // The call is at node story, so a choice aimed at node menu is ignored and sends nothing.
        assertNull(send(player, "choice", contact, call.get("token").getAsString(), "{\"node\":\"menu\",\"index\":1}"));
        JsonObject after = send(player, "choice", contact, call.get("token").getAsString(), "{\"node\":\"story\",\"index\":1}");
        assertFalse(after.has("call"));
        // Hanging up clears the call and writes an answered entry at the head of the call log.
        assertEquals("answered", after.getAsJsonArray("logs").get(0).getAsJsonObject().get("result").getAsString());
        ServerPlayer busy = withPhone("Decliner");
        ring = ring(busy);
        // Declining also needs the ring's current token; it clears the ring and logs declined.
        JsonObject declined = send(busy, "decline", contact, ring.get("token").getAsString(), "");
        assertFalse(declined.has("ring"));
        assertEquals("declined", declined.getAsJsonArray("logs").get(0).getAsJsonObject().get("result").getAsString());
    }

    @Test
    void worldTrainerPolicyNeedsTheCurrentRevision() {
        ServerPlayer op = withPhone("PolicyOp");
        // Permission level 4 is granted after joining, so this player can read and save the world
        // policy.
        op.getServer().op(op.getUUID(), 4);
        JsonObject world = send(op, "policy_get", PhoneTrainerPolicies.WORLD, "t", "");
        assertFalse(world.has("error"), world.toString());
        JsonObject save = new JsonObject();
        save.addProperty("revision", "old");
        save.add("draft", new JsonObject());
        // A save carrying a revision other than the one just read is refused with conflict and
        // nothing is stored.
        assertEquals("conflict", send(op, "policy_save", PhoneTrainerPolicies.WORLD, "t", save.toString()).get("error").getAsString());
        save.addProperty("revision", world.get("revision").getAsString());
        save.getAsJsonObject("draft").addProperty("incoming", false);
        JsonObject saved = send(op, "policy_save", PhoneTrainerPolicies.WORLD, "t", save.toString());
        // With the current revision the draft's incoming false shows up in the reply.
        assertFalse(saved.get("incoming").getAsBoolean(), saved.toString());
        assertEquals("permission", send(withPhone("PolicyPleb"), "policy_get", PhoneTrainerPolicies.WORLD, "t", "").get("error").getAsString());
    }

    @Test
    void onlyOperatorsChangeTheWorldPhoneSkin() {
        ServerPlayer pleb = withPhone("SkinPleb");
        // A skin change from a non-operator is refused before anything is stored.
        assertEquals("permission", send(pleb, "skin_save", "", "t", "{\"mode\":\"drm\"}").get("error").getAsString());
        ServerPlayer op = withPhone("SkinOp");
        op.getServer().op(op.getUUID(), 4);
        JsonObject reply = send(op, "skin_save", "", "t", "{\"mode\":\"drm\",\"customProfile\":\"x:y\"}");
        // An empty error string means the save went through.
        assertEquals("", reply.get("error").getAsString());
        assertEquals("drm", reply.getAsJsonObject("appearance").get("mode").getAsString());
        // The new mode is checked both in the reply and in the server-wide policy object.
        assertEquals("drm", PhoneUiPolicy.get(op.getServer()).snapshot().get("mode").getAsString());
    }

    @Test
    void explorationScanAnswersWithAStatus() {
        ServerPlayer player = withPhone("Scout");
        JsonObject reply = send(player, "explore_scan", "", "scan-1", "");
        // The reply echoes the request's token so the client can match it to its scan.
        assertEquals("scan-1", reply.get("token").getAsString());
        // The stand-in world has loaded chunks but no spawn pools, so the scan runs to an empty zone.
        assertEquals("empty", reply.get("status").getAsString());
    }

    @Test
    void playerContactsNeedBothSidesAndTextOnlyWhileMutual() {
        ServerPlayer ann = withPhone("Ann"), bob = withPhone("Bob");
        String a = ann.getUUID().toString(), b = bob.getUUID().toString();
        // Ann offering an exchange to herself is refused as player_unavailable.
        assertEquals("player_unavailable", send(ann, "player_exchange", a, "", "").get("error").getAsString());
        send(ann, "player_exchange", b, "", "");
        JsonObject offer = state(bob).getAsJsonObject("offer");
        // While Bob has an offer pending from Ann, a second one is refused.
        assertEquals("player_busy", send(ann, "player_exchange", b, "", "").get("error").getAsString(), "one offer at a time");
        send(bob, "offer_accept", "", "stale", "");
        // A wrong token accepts nothing, so neither side gains a contact.
        assertFalse(PhoneService.book(ann).isPlayerContact(b));
        send(bob, "offer_accept", "", offer.get("token").getAsString(), "");
        assertTrue(PhoneService.book(ann).isPlayerContact(b) && PhoneService.book(bob).isPlayerContact(a));
        // Each text is sent with a new random UUID as its token.
        JsonObject sent = send(ann, "player_sms", b, UUID.randomUUID().toString(), " hi ");
        assertEquals("", sent.get("error").getAsString());
        // Surrounding spaces are trimmed before the text is delivered.
        assertEquals("hi", state(bob).getAsJsonArray("messages").get(0).getAsJsonObject().get("text").getAsString());
        // A text that is only spaces is refused as invalid.
        assertEquals("invalid", send(ann, "player_sms", b, UUID.randomUUID().toString(), "   ").get("error").getAsString());
        // Once Bob removes Ann, her texts no longer reach him.
        send(bob, "remove", a, "", "");
        assertEquals("player_unavailable", send(ann, "player_sms", b, UUID.randomUUID().toString(), "hi").get("error").getAsString());
    }
}
