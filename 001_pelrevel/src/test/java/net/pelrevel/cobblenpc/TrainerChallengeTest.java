/*
 * Boots a client with an integrated server, gives the joined player one Pokémon, and drives
 * trainer NPCs end to end: editor apply and clear, click-to-challenge through the confirm screen,
 * a dialogue action that starts a battle, outcome rewards, cooldown refusal and admin progress
 * reset. All tests share one player, so each test spawns a fresh NPC and ends any battle it starts
 * with a tie or a win message, leaving the player free for the next challenge. Server and client
 * are advanced together through run, so packets sent either way are handled before assertions read
 * state.
 */
package net.pelrevel.cobblenpc;

import static org.junit.jupiter.api.Assertions.*;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.ShowdownInterpreter;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;
import com.google.gson.JsonParser;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.pelrevel.cobblenpc.client.CobbleNpcBattleConfirmScreen;
import net.pelrevel.cobblenpc.client.TrainerBallDisplayClient;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import noppes.npcs.entity.EntityCustomNpc;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Client boot: trainer profiles applied from the editor, challenged by click and fought to the end. */
class TrainerChallengeTest {
    /**
     * Sample profile: one round with a level 12 lead in a great ball, a 600-tick cooldown scoped
     * to the NPC, and after-actions of a tag, two emeralds and an NPC hide, plus a tag limited to
     * a loss.
     */
    static final String BROCK = "{\"enabled\":true,\"name\":\"Brock\",\"trainerOptions\":{\"encounterPolicy\":{\"cooldown\":{\"ticks\":600,\"scope\":\"npc\"}}},"
            + "\"rounds\":[{\"party\":[{\"species\":\"cobblemon:geodude\",\"level\":12,\"pokeball\":\"cobblemon:great_ball\"}],"
            + "\"afterActions\":{\"list\":[{\"type\":\"tag\",\"key\":\"beat_brock\"},{\"type\":\"item\",\"key\":\"minecraft:emerald\",\"value\":\"2\"},"
            + "{\"type\":\"tag\",\"key\":\"lost_to_brock\",\"when\":\"loss\"},{\"type\":\"npc_hide\"}]}}]}";
    @TempDir static Path dir;
    static StandInLoader loader;
    static ServerPlayer op;

    @BeforeAll
    static void boot() {
        // The client distribution is booted so that screens and a client level exist alongside the
        // server.
        loader = StandInLoader.boot(Dist.CLIENT, dir, CobbleNpcMod.class);
        loader.startServer();
        loader.joinClient("Dev");
        // op is the server-side player of the joined client; tests read its tags, inventory and
        // messages.
        op = loader.clientPlayer();
        for (String name : new String[] {"geodude", "pikachu"}) {
            // Registers only the two species the tests use, each with a minimal base-stat block,
            // so the party member and the trainer lead resolve to real species.
            PokemonSpecies.load(ResourceLocation.fromNamespaceAndPath("cobblemon", name),
                    JsonParser.parseString("{\"baseStats\":{\"hp\":40}}").getAsJsonObject());
        }
        Pokemon mine = new Pokemon();
        mine.setSpecies(PokemonSpecies.getByName("pikachu"));
        mine.setLevel(10);
        // Gives the player a level 10 party member to battle with.
        PlayerExtensionsKt.party(op).add(mine);
    }

    /** A CustomNPCs NPC beside the player, on the server and as the client sees it. */
    static EntityCustomNpc npc() {
        // The server entity is the one the mod logic reads and writes.
        EntityCustomNpc npc = new EntityCustomNpc(EntityCustomNpc.type(), op.level());
        npc.setPos(op.getX() + 2, op.getY(), op.getZ());
        op.serverLevel().addFreshEntity(npc);
        // A client copy with the same entity id lets client-side code, such as the off-hand ball
        // display, find the NPC by id in the client level.
        EntityCustomNpc seen = new EntityCustomNpc(EntityCustomNpc.type(), Minecraft.getInstance().level);
        seen.setId(npc.getId());
        seen.setPos(npc.getX(), npc.getY(), npc.getZ());
        Minecraft.getInstance().level.addEntity(seen);
        return npc;
    }

    /** Runs a client action with the server's work queued to its next tick, as over a real connection. */
    static void clientAct(Runnable action) {
        // Swapping in an idle thread means the calling thread no longer counts as the server
        // thread, so server handlers reached from the client action are queued instead of run
        // inline; finally restores it even if the action throws.
        loader.server().setServerThread(new Thread(() -> { }));
        try {
            action.run();
        } finally {
            loader.server().setServerThread(Thread.currentThread());
        }
    }

    static void run(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // One server tick and then one client tick per step, so messages sent by either side
            // are processed by the other within the same step.
            loader.tick(1);
            Minecraft.getInstance().tick();
        }
    }

    static void apply(EntityCustomNpc npc, String target, String json) {
        // Sends an editor apply for the given target type, with the profile inlined as the json
        // field; one tick lets the server handle it and reply.
        DochiGameEditorNetwork.editorAction(CobbleNpcMod.EDITOR_ID, npc.getId(), "apply",
                "{\"targetId\":\"" + target + "\",\"path\":\"gym/brock.json\",\"json\":" + json + "}");
        run(1);
    }

    static void click(EntityCustomNpc npc) {
        // Posts the interact event directly, as the server would see a main-hand right-click on
        // the NPC.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(op, InteractionHand.MAIN_HAND, npc));
        run(1);
    }

    /** Clicks the NPC, answers yes on the prompt and waits out the presentation. */
    static PokemonBattle challenge(EntityCustomNpc npc) {
        click(npc);
        // The click must have opened the confirm prompt on the client; its first child is taken as
        // the yes button.
        Screen prompt = Minecraft.getInstance().screen;
        assertInstanceOf(CobbleNpcBattleConfirmScreen.class, prompt);
        AbstractWidget yes = (AbstractWidget) prompt.children().get(0);
        // Clicks two pixels inside the button with mouse button 0, through clientAct so the
        // resulting request reaches the server as queued work.
        clientAct(() -> prompt.mouseClicked(yes.getX() + 2, yes.getY() + 2, 0));
        // 80 ticks let the pre-battle presentation finish; the lookup returns null when no battle
        // was started.
        run(80);
        return BattleRegistry.getBattleByParticipatingPlayer(op);
    }

    static int count(String id) {
        int total = 0;
        for (int slot = 0; slot < op.getInventory().getContainerSize(); slot++) {
            var stack = op.getInventory().getItem(slot);
            // Sums stack sizes across every slot whose registry id matches, so split stacks count
            // together.
            if (!stack.isEmpty() && net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(id)) total += stack.getCount();
        }
        return total;
    }

    static boolean got(String key) {
        // Matches either the rendered text or the component's toString, so a translation key such
        // as json_invalid is found even when it is not rendered into text.
        return op.getReceivedMessages().stream().anyMatch(m -> m.getString().contains(key) || m.toString().contains(key));
    }

    @Test
    void applyAndClearTrainerProfile() {
        EntityCustomNpc npc = npc();
        // Cleared so the json_invalid check sees only this test's replies.
        op.getReceivedMessages().clear();
        // The same profile sent under the pokemon_itself target is refused, leaving the NPC
        // without an enabled trainer.
        apply(npc, "cobblemon_pokemon_itself", BROCK);
        assertTrue(got("json_invalid"));
        assertFalse(CobbleApplyBindingStore.resolveTrainer(npc).enabled());
        apply(npc, "cobblemon_trainer", BROCK);
        assertEquals("Brock", CobbleApplyBindingStore.resolveTrainer(npc).name());
        assertTrue(CobbleApplyBindingStore.resolveTrainer(npc).enabled());
        // clear takes an empty payload and disables the resolved trainer again.
        DochiGameEditorNetwork.editorAction(CobbleNpcMod.EDITOR_ID, npc.getId(), "clear", "");
        run(1);
        assertFalse(CobbleApplyBindingStore.resolveTrainer(npc).enabled());
    }

    @Test
    void challengeByClickStartsBattleWithLeadBall() {
        EntityCustomNpc npc = npc();
        apply(npc, "cobblemon_trainer", BROCK);
        PokemonBattle battle = challenge(npc);
        assertNotNull(battle);
        assertTrue(BattleRegistry.getBattleByParticipatingPlayer(op).getActors().stream()
                .anyMatch(a -> a.getName().getString().contains("Brock")));
        // The client's off-hand override for the NPC shows the great ball the profile gives its
        // lead.
        assertEquals("cobblemon:great_ball", net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(TrainerBallDisplayClient.offHandOverride(
                (net.minecraft.world.entity.LivingEntity) Minecraft.getInstance().level.getEntity(npc.getId())).getItem()).toString());
        // A tie ends the battle so the shared player is free for later tests.
        ShowdownInterpreter.INSTANCE.interpret(battle, "|tie");
        run(2);
    }

    @Test
    void victoryRewardsHideAndCooldown() {
        EntityCustomNpc npc = npc();
        // Applied as the trainer editor sends it: encoded by the trainer codec.
        apply(npc, "cobblemon_trainer", CobbleTrainerJsonCodec.encode(CobbleTrainerJsonCodec.decode(BROCK)));
        // Removing the tag first makes the later check prove that the loss-only action did not run
        // on a win.
        op.removeTag("lost_to_brock");
        PokemonBattle battle = challenge(npc);
        // A win message naming the player's UUID makes the player the winner.
        ShowdownInterpreter.INSTANCE.interpret(battle, "|win|" + op.getUUID());
        run(3);
        assertNull(BattleRegistry.getBattleByParticipatingPlayer(op));
        // The win ran the plain tag, the two-emerald item action and the hide, but not the
        // loss-only tag.
        assertTrue(op.getTags().contains("beat_brock"));
        assertFalse(op.getTags().contains("lost_to_brock"));
        assertEquals(2, count("minecraft:emerald"));
        assertTrue(CobbleNpcLifecycle.hidden(npc));
        op.getReceivedMessages().clear();
        // Showing the NPC again and emptying the inventory leave only the cooldown to block the
        // next challenge.
        CobbleNpcLifecycle.reset(npc);
        op.getInventory().clearContent();
        // No battle starts: 600 ticks at 20 ticks a second is the 30 seconds in the refusal
        // message.
        assertNull(challenge(npc));
        // The profile's 600-tick cooldown, as the trainer editor writes it, survives apply.
        assertTrue(op.getReceivedMessages().stream().anyMatch(m -> m.getString().equals("Try again in 30 seconds.")),
                op.getReceivedMessages()::toString);
    }

    @Test
    void goBattleDialogueActionRequestsBattle() {
        EntityCustomNpc npc = npc();
        apply(npc, "cobblemon_trainer", BROCK);
        var goBattle = net.pelrevel.dce.core.api.DialogueActionRegistry.flowExecutor(CobbleNpcDialogueBattleRuntime.GO_BATTLE_ACTION_ID).orElseThrow();
        // The go-battle action requests a battle and asks for the dialogue to close.
        assertEquals(net.pelrevel.dce.core.api.DialogueActionOutcome.CLOSE_DIALOGUE, goBattle.execute(op, npc, new com.google.gson.JsonObject()));
        run(80);
        PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(op);
        assertNotNull(battle);
        // Asked again while the player is already in that battle, it keeps the dialogue open.
        assertEquals(net.pelrevel.dce.core.api.DialogueActionOutcome.KEEP_DIALOGUE, goBattle.execute(op, npc, new com.google.gson.JsonObject()));
        ShowdownInterpreter.INSTANCE.interpret(battle, "|tie");
        run(2);
    }

    @Test
    void adminPanelListsAndResetsTrainerProgress() {
        EntityCustomNpc npc = npc();
        apply(npc, "cobblemon_trainer", BROCK);
        // The battle returned by challenge is won at once to record a clear.
        ShowdownInterpreter.INSTANCE.interpret(challenge(npc), "|win|" + op.getUUID());
        run(3);
        // Drops the reward emeralds so later inventory counts start from empty.
        op.getInventory().clearContent();
        String id = npc.getUUID().toString();
        // The personal admin snapshot lists trainer battles that include the NPC's UUID string.
        var rows = net.pelrevel.dce.core.admin.DrmAdminSnapshotService.personal(op).getAsJsonArray("trainer_battles");
        assertTrue(rows.toString().contains(id), rows.toString());
        assertEquals(1, CobbleTrainerProgressStore.get(op, npc.getUUID()).clearCount());
        // The admin reset answers "reset" and brings the clear count back to zero.
        assertEquals("reset", CobbleTrainerProgressStore.adminResetCount(op, id));
        assertEquals(0, CobbleTrainerProgressStore.get(op, npc.getUUID()).clearCount());
    }
}
