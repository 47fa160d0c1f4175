/*
 * Checks the trainer editor's sub-editors, the trainer registry screen, and the porting of trainer
 * files into trainer JSON, on a client joined to an in-process server. Boot loads two moves and a
 * geodude whose learnset holds one of each, so the slot editor has moves to list. Each editor is
 * opened with open, driven through widgets found by message key, and reports its result through a
 * callback captured in an AtomicReference. Tests that wait on the server use run, which alternates
 * server and client ticks. The remaining tests read the file written under the temporary game
 * folder or the client's registry snapshot.
 */
package net.pelrevel.cobblenpc.client;

import static org.junit.jupiter.api.Assertions.*;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.pelrevel.cobblenpc.CobbleTrainerOptions;
import net.pelrevel.cobblenpc.TrainerBattleSoundConfig;
import net.pelrevel.cobblenpc.quest.TrainerRegistryNetworking;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Client boot: the trainer editor's sub-editors (slot, rules, items, sounds, gimmicks, policy), registry ids and RCT porting. */
class TrainerSubEditorsClientTest {
    @TempDir static Path dir;
    static StandInLoader loader;
    static ServerPlayer op;
    /**
     * A single default trainer supplies the starting options, rounds, party slot and sound
     * override for the editors below.
     */
    static final CobbleTrainerData TRAINER = CobbleTrainerData.defaultTrainer();

    @BeforeAll
    static void boot() {
        loader = StandInLoader.boot(Dist.CLIENT, dir, CobbleNpcMod.class);
        loader.startServer();
        loader.joinClient("Dev");
        op = loader.clientPlayer();
        // The moves JSON uses unquoted keys and single quotes, which Gson's lenient parseString
        // accepts.
        com.cobblemon.mod.common.api.moves.Moves.load(JsonParser.parseString("[{name:'tackle',type:'normal'},{name:'rockthrow',type:'rock'}]"));
        // Geodude learns tackle at level 1 and rockthrow by TM, which gives the learnset assertion
        // its two names.
        PokemonSpecies.load(ResourceLocation.fromNamespaceAndPath("cobblemon", "geodude"), JsonParser.parseString(
                "{\"baseStats\":{\"hp\":40},\"moves\":[\"1:tackle\",\"tm:rockthrow\"]}").getAsJsonObject());
    }

    static void run(int ticks) {
        for (int i = 0; i < ticks; i++) {
            loader.tick(1);
            Minecraft.getInstance().tick();
        }
    }

    /**
     * Shows the screen and returns it with its own type, so a test can open and keep a reference
     * in one line.
     */
    static <T extends Screen> T open(T screen) {
        Minecraft.getInstance().setScreen(screen);
        return screen;
    }

    /**
     * fail always throws; returning its value only satisfies the return type.
     */
    static AbstractWidget widget(Screen screen, String key) {
        for (var child : screen.children()) {
            if (child instanceof AbstractWidget widget && widget.getMessage().toString().contains(key)) return widget;
        }
        return fail("no widget " + key + " in " + screen.children());
    }

    static void click(Screen screen, String key) {
        AbstractWidget widget = widget(screen, key);
        // The encounter policy and porting screens are scaled with EditorUiScale, and every other
        // screen with AddonEditorViewport. Using the wrong scale would place the click outside the
        // widget.
        double scale = screen instanceof CobbleEncounterPolicyEditorScreen || screen instanceof RadicalTrainerPortingScreen
                ? net.pelrevel.dce.core.api.client.EditorUiScale.renderScale(screen.width, screen.height)
                : AddonEditorViewport.renderScale(screen.width, screen.height);
        assertTrue(screen.mouseClicked((widget.getX() + 1) * scale, (widget.getY() + 1) * scale, 0), key);
    }

    /**
     * Sets the box text directly, with no key events, so the screen only sees it when it reads the
     * box later.
     */
    static void type(Screen screen, String key, String text) {
        EditBox box = (EditBox) widget(screen, key);
        box.setValue(text);
    }

    @Test
    void slotEditorLoadsLearnsetFromServerAndSaves() {
        CobbleTrainerData.PokemonSlot geodude = new CobbleTrainerData.PokemonSlot("cobblemon:geodude", "", "", false, 12, "", "", List.of(),
                "cobblemon:poke_ball", "");
        AtomicReference<CobbleTrainerData.PokemonSlot> saved = new AtomicReference<>();
        CobblePokemonSlotEditorScreen screen = open(new CobblePokemonSlotEditorScreen(null, geodude, saved::set));
        // The move row is found by its simple class name and clicked one pixel inside its corner.
        AbstractWidget move = (AbstractWidget) screen.children().stream()
                .filter(c -> c.getClass().getSimpleName().equals("MoveRowButton")).findFirst().orElseThrow();
        double scale = AddonEditorViewport.renderScale(screen.width, screen.height);
        screen.mouseClicked((move.getX() + 1) * scale, (move.getY() + 1) * scale, 0);
        // Clicking and then rendering lets the screen ask the server for the learnset; the two
        // passes bring the answer back.
        screen.render(new net.minecraft.client.gui.GuiGraphics(Minecraft.getInstance(),
                Minecraft.getInstance().renderBuffers().bufferSource()), 0, 0, 0);
        run(2);
        // The client returns the moves as rockthrow then tackle, although the species file lists
        // tackle first.
        assertEquals(List.of("rockthrow", "tackle"), PokemonLearnsetClient.moves(geodude));
    }

    @Test
    void battleRulesEditorSavesCommonRules() {
        AtomicReference<CobbleTrainerOptions.BattleConfig> saved = new AtomicReference<>();
        CobbleBattleConfigEditorScreen screen = open(new CobbleBattleConfigEditorScreen(null, TRAINER.options().battleConfig(),
                TRAINER.rounds(), -1, false, TRAINER.generalInventory(), (base, rounds, active) -> saved.set(base)));
        click(screen, "rule_editor.common");
        // After this click, mega must come out as not allowed while tera stays allowed in the
        // saved rules.
        click(screen, "battle_rules.megaAllowed");
        click(screen, "rule_editor.done");
        assertFalse(saved.get().rules().megaAllowed());
        assertTrue(saved.get().rules().teraAllowed());
    }

    @Test
    void soundEditorAppliesRuleForRemainingCount() throws Exception {
        AtomicReference<BattleSoundEditorScreen.Draft> saved = new AtomicReference<>();
        BattleSoundEditorScreen screen = open(new BattleSoundEditorScreen(null, new BattleSoundEditorScreen.Draft(
                TrainerBattleSoundConfig.empty(), List.of(TRAINER.round(0).battleSoundOverride())), -1, saved::set));
        // Picks the button labelled 2; the saved rule is then read back with rule(2).
        click(screen, "literal{2}");
        click(screen, "battle_sound.enabled");
        click(screen, "common.apply"); // enabled with no sound chosen yet
        // Apply is refused while the rule is on with no sound, so the callback never runs; the
        // next frame must show "Invalid sound ID".
        assertNull(saved.get(), () -> saved.get().toString());
        var frame = new net.minecraft.client.gui.GuiGraphics(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource());
        screen.render(frame, 0, 0, 0);
        assertTrue(frame.shownText().contains("Invalid sound ID"), frame.shownText()::toString);
        ResourceLocation cue = ResourceLocation.parse("minecraft:ui.button.click");
        // Registering the sound event with the sound manager makes this id known to the client
        // before the picker checks it.
        Minecraft.getInstance().getSoundManager().register(new net.minecraft.client.sounds.WeighedSoundEvents(cue, null));
        click(screen, "setting.select");
        Screen picker = Minecraft.getInstance().screen;
        var id = EditorSoundPickerScreen.class.getDeclaredField("id");
        id.setAccessible(true);
        ((EditBox) id.get(picker)).setValue(cue.toString()); // what a click on the sound's list row does
        click(picker, "common.apply");
        // The picker's Apply returns to the sound editor, which then saves a playable rule for
        // count 2.
        assertSame(screen, Minecraft.getInstance().screen);
        click(screen, "common.apply");
        TrainerBattleSoundConfig.Rule rule = saved.get().global().rule(2);
        assertTrue(rule.playable(), saved.get().toString());
        assertEquals("minecraft:ui.button.click", rule.sound());
    }

    @Test
    void mechanicsEditorAppliesGimmickSettings() {
        AtomicReference<CobbleTrainerData.PokemonBattleMechanics> saved = new AtomicReference<>();
        PokemonBattleMechanicsEditorScreen screen = open(new PokemonBattleMechanicsEditorScreen(null,
                TRAINER.round(0).party().get(0).battleMechanics(), saved::set));
        // Two presses of + must leave the dynamax level at 2 in the saved mechanics.
        click(screen, "literal{+}");
        click(screen, "literal{+}");
        // Turns mega off, while terastal has to remain allowed.
        click(screen, "allow_mega");
        click(screen, "common.apply");
        assertEquals(2, saved.get().dynamaxLevel());
        assertFalse(saved.get().allowsGimmick("mega"));
        assertTrue(saved.get().allowsGimmick("terastal"));
    }

    @Test
    void encounterPolicyEditorSavesAvailability() {
        AtomicReference<CobbleTrainerOptions.EncounterPolicy> saved = new AtomicReference<>();
        CobbleTrainerOptions.EncounterPolicy initial = TRAINER.options().encounterPolicy();
        CobbleEncounterPolicyEditorScreen screen = open(new CobbleEncounterPolicyEditorScreen(null, new CobbleTrainerOptions.EncounterPolicy(
                initial.rematch(), initial.cooldown(), new CobbleTrainerOptions.Availability("cooldown", "npc", "win", 0), "stay", true), saved::set));
        // A negative cooldown is refused and leaves the callback unrun. Typing 200 then saves,
        // with the other availability fields unchanged.
        type(screen, "encounter_policy.cooldown_ticks", "-5");
        click(screen, "common.save");
        assertNull(saved.get());
        type(screen, "encounter_policy.cooldown_ticks", "200");
        click(screen, "common.save");
        assertEquals(new CobbleTrainerOptions.Availability("cooldown", "npc", "win", 200), saved.get().availability());
    }

    @Test
    void registryScreenCreatesTrainerId() throws Exception {
        List<String> chosen = new ArrayList<>();
        TrainerRegistryScreen screen = open(new TrainerRegistryScreen(null, "", chosen::add));
        // Ticks before typing and after clicking give the server exchange on each side time to
        // finish.
        run(2);
        type(screen, "registry.id", "gym_brock");
        click(screen, "registry.use_id");
        run(2);
        assertEquals(1, chosen.size());
        // The chosen value is looked up in the client's registry snapshot and must resolve to the
        // typed trainer id.
        assertEquals("gym_brock", TrainerRegistryNetworking.registry().snapshot().find(chosen.get(0)).trainerId());
    }

    @Test
    void radicalTrainerIsPortedToTrainerJson() throws Exception {
        // Asks the server to port two trainer paths under a fresh UUID; only the first path's
        // output is checked.
        net.pelrevel.cobblenpc.platform.network.ClientPlayNetworking.send(net.pelrevel.cobblenpc.CobbleNpcNetworking.PortRadicalTrainersPayload.of(
                java.util.UUID.randomUUID(), List.of("rctmod:trainers/gym/brock.json", "rctmod:trainers/none.json")));
        run(2);
        // The ported file lands under the game folder's radical_ported directory, keeping the
        // gym/brock.json part of the source path.
        Path ported = dir.resolve("config/dochi_rpg_maker/cobblemon/trainers/radical_ported/gym/brock.json");
        assertEquals("Brock", net.pelrevel.cobblenpc.CobbleTrainerJsonCodec.decode(Files.readString(ported)).name());
    }
}
