/*
 * Boots a client with an integrated server once, registers geodude and pikachu species by hand,
 * gives the player a level 10 Pikachu and lays a stone floor. Each test then builds an NPC from a
 * trainer profile, challenges it through the confirm prompt and checks one feature: rule vetoes,
 * flee, sound cues, return to the healing point, positioning, radius detection with chase, a
 * temporary Pokémon opponent, round dialogues or an RCT battle. run() ticks server and client
 * together, and clientAct() makes the current thread look like it is not the server thread. After
 * each test a forced tie and a cleared client battle leave no battle running for the next test.
 */
package net.pelrevel.cobblenpc;

import static org.junit.jupiter.api.Assertions.*;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.drops.LootDroppedEvent;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.ShowdownInterpreter;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.block.entity.HealingMachineBlockEntity;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;
import com.google.gson.JsonParser;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.pelrevel.cobblenpc.client.BattleFleeClient;
import net.pelrevel.cobblenpc.client.CobbleNpcBattleConfirmScreen;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import noppes.npcs.entity.EntityCustomNpc;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Client boot: battle rules, flee, sound cues, recovery, positioning, detection and temporary opponents in trainer battles. */
class TrainerBattleRulesTest {
    /**
     * Static, because boot() runs once for the class and every test uses the same world and
     * player.
     */
    @TempDir static Path dir;
    static StandInLoader loader;
    static ServerPlayer op;
    static BlockPos origin;

    @BeforeAll
    static void boot() {
        // A CLIENT boot, so Minecraft.getInstance(), its level, screens and sound manager all
        // exist.
        loader = StandInLoader.boot(Dist.CLIENT, dir, CobbleNpcMod.class);
        loader.startServer();
        loader.joinClient("Dev");
        op = loader.clientPlayer();
        for (String name : new String[] {"geodude", "pikachu"}) {
            // Both species are loaded with only a base HP of 40, since profiles and the party name
            // them by id.
            PokemonSpecies.load(ResourceLocation.fromNamespaceAndPath("cobblemon", name),
                    JsonParser.parseString("{\"baseStats\":{\"hp\":40}}").getAsJsonObject());
        }
        Pokemon mine = new Pokemon();
        mine.setSpecies(PokemonSpecies.getByName("pikachu"));
        mine.setLevel(10);
        // The player needs a party Pokémon to accept a battle.
        PlayerExtensionsKt.party(op).add(mine);
        origin = op.blockPosition();
        // A 17 by 17 stone floor one block below the player, from -8 to 8 on x and z around the
        // starting position.
        for (int x = -8; x <= 8; x++) for (int z = -8; z <= 8; z++) {
            op.level().setBlockAndUpdate(origin.offset(x, -1, z), Blocks.STONE.defaultBlockState());
        }
    }

    @AfterEach
    void endBattle() {
        PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(op);
        // A "|tie" line ends a battle that a test left running; three ticks let the end settle
        // before the next test.
        if (battle != null) ShowdownInterpreter.INSTANCE.interpret(battle, "|tie");
        CobblemonClient.INSTANCE.setBattle(null);
        run(3);
    }

    /** A trainer profile with a one-Geodude round; the parts are spliced into trainerOptions, rules and the round. */
    static String trainer(String options, String rules, String round) {
        // The options and round parts are spliced in verbatim, so a non-empty part must end with a
        // comma; trainer("", "", "") gives trainerOptions {"battleConfig":{"rules":{}}} and one
        // round that holds only the level 12 Geodude.
        return "{\"enabled\":true,\"name\":\"Brock\",\"trainerOptions\":{" + options + "\"battleConfig\":{\"rules\":{" + rules
                + "}}},\"rounds\":[{" + round + "\"party\":[{\"species\":\"cobblemon:geodude\",\"level\":12}]}]}";
    }

    static EntityCustomNpc npc(String json) {
        return npc("cobblemon_trainer", json);
    }

    static EntityCustomNpc npc(String target, String json) {
        // The server NPC stands 2 blocks along +x from the player.
        EntityCustomNpc npc = new EntityCustomNpc(EntityCustomNpc.type(), op.level());
        npc.setPos(op.getX() + 2, op.getY(), op.getZ());
        op.serverLevel().addFreshEntity(npc);
        // A client copy with the same entity id and position, so client code that looks the NPC up
        // by id finds it.
        EntityCustomNpc seen = new EntityCustomNpc(EntityCustomNpc.type(), Minecraft.getInstance().level);
        seen.setId(npc.getId());
        seen.setPos(npc.getX(), npc.getY(), npc.getZ());
        Minecraft.getInstance().level.addEntity(seen);
        // Applies the profile through the editor's "apply" action under a path made from the NPC's
        // UUID; one tick lets it take effect.
        DochiGameEditorNetwork.editorAction(CobbleNpcMod.EDITOR_ID, npc.getId(), "apply",
                "{\"targetId\":\"" + target + "\",\"path\":\"t/" + npc.getUUID() + ".json\",\"json\":" + json + "}");
        run(1);
        return npc;
    }

    static void clientAct(Runnable action) {
        // With a dummy thread set as the server thread, the calling thread is not seen as the
        // server thread while the action runs; finally puts it back even when the action throws.
        loader.server().setServerThread(new Thread(() -> { }));
        try {
            action.run();
        } finally {
            loader.server().setServerThread(Thread.currentThread());
        }
    }

    static void run(int ticks) {
        // One server tick and then one client tick per step, so packets sent in a step are handled
        // before the next one.
        for (int i = 0; i < ticks; i++) {
            loader.tick(1);
            Minecraft.getInstance().tick();
        }
    }

    /** Clicks the NPC, answers yes on the prompt and waits out the presentation; the client is shown the battle. */
    static PokemonBattle challenge(EntityCustomNpc npc) {
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(op, InteractionHand.MAIN_HAND, npc));
        run(1);
        Screen prompt = Minecraft.getInstance().screen;
        assertInstanceOf(CobbleNpcBattleConfirmScreen.class, prompt);
        // The first child of the prompt is taken as the yes button and clicked 2 pixels inside its
        // corner.
        AbstractWidget yes = (AbstractWidget) prompt.children().get(0);
        clientAct(() -> prompt.mouseClicked(yes.getX() + 2, yes.getY() + 2, 0));
        // 80 ticks wait out the presentation before the battle is looked up.
        run(80);
        PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(op);
        // The client battle is set by hand; if no battle started, null is returned and the caller
        // fails on it.
        if (battle != null) CobblemonClient.INSTANCE.setBattle(new ClientBattle(battle.getBattleId()));
        return battle;
    }

    static boolean got(String key) {
        // Matches a translation key anywhere in the text of any message the player received.
        return op.getReceivedMessages().stream().anyMatch(m -> m.toString().contains(key));
    }

    @Test
    void battleRulesVetoItemsAndGimmicks() {
        PokemonBattle battle = challenge(npc(trainer("", "\"bannedItems\":[\"minecraft:emerald\"],\"teraAllowed\":false", "")));
        var trainerSide = battle.getSide2().getActors()[0];
        var target = battle.getSide1().getActors()[0].getPokemonList().get(0);
        // The banned emerald is refused with a message, while an apple is allowed.
        assertFalse(BattleRuleRuntime.allowPlayerItem(op, new ItemStack(Items.EMERALD), target));
        assertTrue(got("battle_rules.item_denied"));
        assertTrue(BattleRuleRuntime.allowPlayerItem(op, new ItemStack(Items.APPLE), target));
        ShowdownMoveset moves = new ShowdownMoveset();
        moves.setCanMegaEvo(true);
        moves.setCanTerastallize("rock");
        moves.setGimmickMapping();
        // The moveset offers both Mega Evolution and Terastallization; with teraAllowed false,
        // sanitize leaves only Mega and clears the tera type.
        BattleRuleRuntime.sanitize(trainerSide, moves);
        assertEquals(java.util.List.of(ShowdownMoveset.Gimmick.MEGA_EVOLUTION), moves.getGimmicks());
        assertNull(moves.getCanTerastallize());
    }

    @Test
    void immediateFleeEndsBattle() {
        PokemonBattle battle = challenge(npc(trainer("", "\"fleeMode\":\"immediate\"", "")));
        // With fleeMode "immediate", the flee succeeds and two ticks later the battle has ended
        // and is no longer registered for the player.
        clientAct(() -> assertTrue(BattleFleeClient.run()));
        run(2);
        assertTrue(battle.getEnded());
        assertNull(BattleRegistry.getBattleByParticipatingPlayer(op));
    }

    @Test
    void soundCuePlaysForRemainingPokemon() {
        ResourceLocation cue = ResourceLocation.parse("minecraft:ui.button.click");
        // Registering the event lets the sound manager resolve and play the cue.
        WeighedSoundEvents events = new WeighedSoundEvents(cue, null);
        events.addSound(cue, 1);
        Minecraft.getInstance().getSoundManager().register(events);
        PokemonBattle battle = challenge(npc(trainer("\"battleSound\":{\"rules\":[{\"remainingPokemon\":1,\"enabled\":true,"
                + "\"sound\":\"minecraft:ui.button.click\"}]},", "", "")));
        // The trainer has one Geodude, so a rule for one remaining Pokémon should fire when the
        // first turn starts.
        ShowdownInterpreter.INSTANCE.interpret(battle, "|turn|1");
        run(3);
        assertTrue(Minecraft.getInstance().getSoundManager().playedSounds().stream().anyMatch(s -> cue.equals(s.getLocation())));
    }

    @Test
    void defeatReturnsPlayerToHealingPoint() {
        // Clears old messages, so got() only sees what this test produces.
        op.getReceivedMessages().clear();
        BlockPos healer = origin.offset(-5, 0, -5);
        HealingMachineBlockEntity machine = new HealingMachineBlockEntity(null, healer, Blocks.STONE.defaultBlockState());
        op.level().setBlockEntity(machine);
        machine.activate(op.getUUID(), PlayerExtensionsKt.party(op));
        // The machine sits 5 blocks away on x and z, and healed() records it as the player's
        // healing point before the battle.
        TrainerRecoveryService.healed(machine);
        machine.completeHealing();
        EntityCustomNpc npc = npc(trainer("", "", "\"afterActions\":{\"list\":[{\"type\":\"return_to_heal\",\"when\":\"loss\"}]},"));
        PokemonBattle battle = challenge(npc);
        // A win for the trainer's actor is a loss for the player, which fires the "return_to_heal"
        // action set for "loss".
        ShowdownInterpreter.INSTANCE.interpret(battle, "|win|" + battle.getSide2().getActors()[0].getUuid());
        run(10);
        // The player must end within 4.5 blocks of the machine's bottom centre; the failure
        // message shows position and messages.
        assertTrue(op.position().distanceTo(net.minecraft.world.phys.Vec3.atBottomCenterOf(healer)) < 4.5, op.position() + " " + op.getReceivedMessages());
        assertTrue(got("recovery.returned"));
    }

    @Test
    void positioningPlacesPlayerInFrontOfTrainer() {
        EntityCustomNpc npc = npc(trainer("\"battlePositioning\":{\"enabled\":true,\"playerDistance\":4,"
                + "\"pokemonSendout\":{\"enabled\":true,\"offsetX\":-2,\"offsetZ\":0}},", "", ""));
        PokemonBattle battle = challenge(npc);
        // The horizontal distance between player and trainer must be 4 blocks, within 0.01.
        assertEquals(4.0, Math.sqrt(Math.pow(op.getX() - npc.getX(), 2) + Math.pow(op.getZ() - npc.getZ(), 2)), 0.01);
        var sendout = TrainerPokemonPositioning.resolve(battle.getSide2().getActivePokemon().get(0));
        // The trainer's active Pokémon is sent out 2 blocks along -x from the NPC.
        assertEquals(npc.position().add(-2, 0, 0), sendout);
    }

    @Test
    void trainerSpotsPlayerAndStartsEncounter() {
        // A native Cobblemon NPC out of reach: tracked since it joined the level, the trainer spots the player and walks up.
        var npc = new com.cobblemon.mod.common.entity.npc.NPCEntity(com.cobblemon.mod.common.CobblemonEntities.NPC, op.level());
        // Five blocks away puts the NPC inside the 6-block radius, which is checked every tick.
        npc.setPos(op.getX() + 5, op.getY(), op.getZ());
        op.serverLevel().addFreshEntity(npc);
        var seen = new com.cobblemon.mod.common.entity.npc.NPCEntity(com.cobblemon.mod.common.CobblemonEntities.NPC, Minecraft.getInstance().level);
        seen.setId(npc.getId());
        Minecraft.getInstance().level.addEntity(seen);
        DochiGameEditorNetwork.editorAction(CobbleNpcMod.EDITOR_ID, npc.getId(), "apply", "{\"targetId\":\"cobblemon_trainer\",\"path\":\"t/"
                + npc.getUUID() + ".json\",\"json\":" + trainer("\"trigger\":{\"mode\":\"radius\",\"radius\":6,\"checkIntervalTicks\":1},\"chase\":{\"enabled\":true},", "", "") + "}");
        // Ticks up to 120 times, stopping as soon as a battle exists.
        for (int i = 0; i < 120 && BattleRegistry.getBattleByParticipatingPlayer(op) == null; i++) run(1);
        assertNotNull(BattleRegistry.getBattleByParticipatingPlayer(op), op.getReceivedMessages()::toString);
        // With chase enabled, the NPC must have walked to within 3 blocks, as squared distance
        // under 9.
        assertTrue(npc.distanceToSqr(op) < 9, npc.position() + " " + op.position());
    }

    @Test
    void pokemonItselfOpponentIsTemporaryAndDropsNothing() {
        // The "cobblemon_pokemon_itself" target battles the Geodude as a wild Pokémon rather than
        // a trainer party.
        EntityCustomNpc npc = npc("cobblemon_pokemon_itself", "{\"enabled\":true,\"battleType\":\"pokemon\",\"pokemon\":{\"species\":\"cobblemon:geodude\",\"level\":8}}");
        PokemonBattle battle = challenge(npc);
        PokemonEntity wild = battle.getSide2().getActors()[0].getPokemonList().get(0).getEntity();
        assertNotNull(wild);
        assertTrue(CobbleNpcDropSuppression.shouldSuppress(wild));
        LootDroppedEvent drop = new LootDroppedEvent(wild);
        CobblemonEvents.LOOT_DROPPED.emit(drop);
        // The loot event is canceled for this Pokémon, and 40 ticks after a tie its entity is
        // removed.
        assertTrue(drop.isCanceled());
        ShowdownInterpreter.INSTANCE.interpret(battle, "|tie");
        run(40);
        assertTrue(wild.isRemoved());
    }

    @Test
    void roundDialoguesOpenBeforeAndAfterBattle() throws Exception {
        // One node with one choice whose action type fills %s: the pre-battle set starts the
        // battle, the post-battle set closes.
        String node = "{\"nodes\":{\"a\":{\"type\":\"general\",\"text\":\"Hi\",\"choice\":[{\"label\":\"Go\",\"actions\":[{\"type\":\"%s\"}]}]}}}";
        net.pelrevel.dce.core.ServerJsonStorage.save("dialogue_set", "gym/pre.json", node.formatted("cobble_npc:go_battle"));
        net.pelrevel.dce.core.ServerJsonStorage.save("dialogue_set", "gym/post.json", node.formatted("close"));
        EntityCustomNpc npc = npc(trainer("", "", "\"dialogue\":{\"beforeBattleSet\":\"gym/pre.json\"},"
                + "\"afterActions\":{\"list\":[{\"type\":\"dialogue\",\"key\":\"gym/post.json\"}]},"));
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(op, InteractionHand.MAIN_HAND, npc));
        run(2);
        assertEquals("DialogueRuntimeScreen", Minecraft.getInstance().screen.getClass().getSimpleName());
        Thread.sleep(300);
        AbstractWidget go = (AbstractWidget) Minecraft.getInstance().screen.children().get(0);
        clientAct(() -> Minecraft.getInstance().screen.mouseClicked(go.getX() + 1, go.getY() + 1, 0));
        run(80);
        PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(op);
        assertNotNull(battle);
        // A player win runs the after-actions, which open the post-battle dialogue; its choice
        // closes the screen, leaving none.
        ShowdownInterpreter.INSTANCE.interpret(battle, "|win|" + op.getUUID());
        run(10);
        assertEquals("DialogueRuntimeScreen", Minecraft.getInstance().screen.getClass().getSimpleName());
        Thread.sleep(300);
        AbstractWidget bye = (AbstractWidget) Minecraft.getInstance().screen.children().get(0);
        clientAct(() -> Minecraft.getInstance().screen.mouseClicked(bye.getX() + 1, bye.getY() + 1, 0));
        run(2);
        assertNull(Minecraft.getInstance().screen);
    }

    @Test
    void rctProfileStartsPreservedRctBattle() {
        // Adds a mod container named "rctapi" to the mod list, so code that checks for that mod
        // takes its path.
        net.neoforged.fml.ModList.get().add(new net.neoforged.fml.ModContainer("rctapi", "1.0", net.neoforged.bus.api.BusBuilder.builder().build()));
        // Escaped twice because the team JSON sits inside the SourceJson string of the profile.
        String team = "{\\\"team\\\":[{\\\"species\\\":\\\"cobblemon:geodude\\\",\\\"level\\\":12}]}";
        PokemonBattle battle = challenge(npc(trainer("", "", "\"trainerBrain\":{\"AiEngine\":\"rct\",\"RctProfile\":{\"SourceId\":\"rct:brock\",\"SourceJson\":\"" + team + "\"}},")));
        assertInstanceOf(com.gitlab.srcmc.rctapi.api.battle.TrainerNPCBattleActor.class, battle.getSide2().getActors()[0]);
        // The RCT actor's Pokémon has level 12, taken from the team in SourceJson.
        assertEquals(12, battle.getSide2().getActors()[0].getPokemonList().get(0).getEffectedPokemon().getLevel());
    }
}
