/*
 * Runs one timed battle presentation as a screen and reports how it ended to the server, using the
 * run id. Each tick advances an elapsed counter that drives party models, particle cues, the intro
 * sound and completion, while render hands the same counter plus partial tick to the stage
 * renderer. A result goes out at most once, guarded by resultSent: a normal end, a skip, a lost
 * player or target, or "interrupted" from removed when nothing else was sent. A server cancel
 * marks the result as sent without sending it, and when the presentation runs during a battle the
 * battle screen that was open is restored if that battle is still active.
 */
package net.pelrevel.cobblenpc.client;

import com.cobblemon.mod.common.api.pokeball.PokeBalls;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.pokeball.PokeBall;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.pelrevel.cobblenpc.BattlePresentationData;
import net.pelrevel.cobblenpc.CobbleNpcNetworking;
import net.pelrevel.cobblenpc.platform.network.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

final class BattlePresentationScreen extends Screen {

    /**
     * Battle screen open when the presentation started; kept only for presentations that run
     * during a battle.
     */
    private final Screen returnScreen;
    /**
     * Identifies this run in the result payload and in server cancellations.
     */
    private final UUID runId;
    private final UUID battleId;
    private final int targetEntityId;
    private final BattlePresentationData presentation;
    private final Map<String, String> bindings;
    private final ItemStack playerLeadBall;
    private final ItemStack opponentMainHand;
    private int elapsedTicks;
    private final BattlePresentationPartyModels party;
    /**
     * serverCancelled stops removed from reporting an interruption after the server ended the run.
     */
    private boolean resultSent, serverCancelled;
    private boolean introStarted;
    private SoundInstance introSound;
    private final PresentationCuePlayer cuePlayer = new PresentationCuePlayer();

    BattlePresentationScreen(UUID runId, int targetEntityId, String documentJson, String opponentName,
                             String playerLeadBallId, String opponentMainHandId) {
        super(Component.translatable("screen.cobble_npc.presentation.runtime"));
        this.runId = runId;
        this.targetEntityId = targetEntityId;
        BattlePresentationData parsed;
        try {
            parsed = BattlePresentationData.fromJson(documentJson);
        } catch (RuntimeException ignored) {
            parsed = BattlePresentationData.defaults("trainer");
        }
        this.presentation = parsed;
        // Captures the screen being replaced only for in-battle presentations; others have nothing
        // to return to.
        this.returnScreen = parsed.duringBattle() ? Minecraft.getInstance().screen : null;
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        // Captured at open time so resumeScreen can confirm the same battle is still running
        // before restoring it.
        this.battleId = battle == null ? null : battle.getBattleId();
        this.party = new BattlePresentationPartyModels(documentJson, false);
        this.playerLeadBall = resolveLeadBall(playerLeadBallId);
        this.opponentMainHand = resolveItem(opponentMainHandId);
        Minecraft client = Minecraft.getInstance();
        String playerName = client.player == null
                ? Component.translatable("screen.cobble_npc.presentation.preview.player").getString()
                : client.player.getName().getString();
        // Copied into a HashMap because Map.of is unmodifiable and the document's extra bindings
        // are added below.
        bindings = new HashMap<>(Map.of(
                "player_name", playerName,
                "opponent_name", opponentName == null || opponentName.isBlank()
                        ? Component.translatable("text.cobble_npc.pokemon").getString() : opponentName
        ));
        // Copy the extra runtime bindings carried by the document.
        try {
            // A malformed document or a non-string value stops the copy at the catch, leaving the
            // bindings already added in place.
            JsonObject root = JsonParser.parseString(documentJson).getAsJsonObject();
            JsonObject extra = root.getAsJsonObject("runtimeBindings");
            if (extra != null) {
                // Only these three keys are taken from runtimeBindings; any other entries are
                // ignored.
                for (String key : List.of("pokemon_name", "party_slot", "remaining_pokemon")) {
                    if (extra.has(key)) bindings.put(key, extra.get(key).getAsString());
                }
            }
        } catch (RuntimeException ignored) {}
    }

    @Override
    protected void init() {
        // Lets a cue whose start tick is 0 begin as soon as the screen opens instead of one tick
        // later.
        playIntroIfDue();
    }

    @Override
    public void tick() {
        Minecraft client = Minecraft.getInstance();
        // These checks run before the resultSent guard, but finish itself returns early once a
        // result is out, so they send nothing twice.
        if (client.player == null || client.level == null
                || client.player.isRemoved() || !client.player.isAlive()) {
            finish("missing_player"); return;
        }
        Entity target = client.level.getEntity(targetEntityId);
        if (target == null || target.isRemoved() || !target.isAlive() || target.level() != client.player.level()) {
            finish("missing_target"); return;
        }
        if (resultSent) return;
        party.tick();
        // Cues and the intro are checked against the count before it increments, so tick N fires
        // cues scheduled for N.
        cuePlayer.tick(presentation.stageBackground().particles(), elapsedTicks);
        playIntroIfDue();
        elapsedTicks++;
        // With durationTicks 100, the hundredth tick call raises elapsedTicks to 100 and completes
        // the run.
        if (elapsedTicks >= presentation.durationTicks()) finish("completed");
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        if (!presentation.duringBattle())
            BattleSchedulerTransitionClient.presentationFrame();
        // After a result is sent, only a black fill is drawn; this covers completed and skipped
        // runs, which finish does not close.
        if (resultSent) { context.fill(0, 0, width, height, 0xFF000000); return; }
        Minecraft client = Minecraft.getInstance();
        Entity target = client.level == null ? null : client.level.getEntity(targetEntityId);
        BattlePresentationRenderer.render(context, presentation, elapsedTicks + delta, 0, 0, width, height, bindings,
                client.player, target, playerLeadBall, opponentMainHand,
                party.models(false, presentation), party.models(true, presentation));
        // Fade is never applied during a battle; otherwise its 0..1 value becomes the alpha byte,
        // so 0.5 gives ceil(127.5) = 128, colour 0x80000000.
        float fade = presentation.duringBattle() ? 0 : BattleSchedulerTransitionClient.presentationFade(
                elapsedTicks + delta, presentation.durationTicks());
        if (fade > 0) {
            context.pose().pushPose();
            // Lift the fade above every stage element.
            context.pose().translate(0, 0, 10000);
            context.fill(0, 0, width, height, ((int) Math.ceil(fade * 255) << 24));
            context.pose().popPose();
        }
        if (presentation.skippable()) {
            context.drawString(font, Component.translatable("screen.cobble_npc.presentation.skip"),
                    8, height - 16, 0xBBD8DDE8, false);
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Only non-skippable runs ignore these three key codes; skippable ones finish as "skipped"
        // on any of them.
        if (presentation.skippable() && (keyCode == 256 || keyCode == 32 || keyCode == 257)) {
            finish("skipped"); return true;
        }
        return true; // consume every other key while the presentation runs
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {}

    @Override public void renderTransparentBackground(GuiGraphics context) {}

    @Override public void renderBlurredBackground(float partialTick) {}

    @Override
    public void removed() {
        // Clears particle and motion state kept outside this screen so the next presentation
        // starts empty.
        BattlePresentationRenderer.clearParticles();
        BattlePresentationPokemonMotion.clear();
        BattlePresentationGeckoMotion.clear();
        party.clear();
        stopIntro();
        // Closing the screen by any other route than a sent result or a server cancel reports
        // "interrupted".
        if (!resultSent && !serverCancelled) sendResult("interrupted");
    }

    /**
     * Ignores cancels for any other run id.
     */
    void cancelFromServer(UUID id) {
        if (!runId.equals(id)) return;
        if (!presentation.duringBattle())
            BattleSchedulerTransitionClient.presentationClosed(resultSent);
        // Both flags are set before the screen change, because setScreen triggers removed, which
        // would otherwise send "interrupted".
        serverCancelled = true;
        resultSent = true;
        Minecraft client = Minecraft.getInstance();
        if (client.screen == this) client.setScreen(resumeScreen());
    }

    private Screen resumeScreen() {
        // Returns null, closing the screen, unless this is an in-battle presentation and the
        // client battle still has the id captured at open time.
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        return presentation.duringBattle() && battle != null
                && battle.getBattleId().equals(battleId) ? returnScreen : null;
    }

    private void finish(String result) {
        if (resultSent) return;
        stopIntro();
        sendResult(result);
        // Completed and skipped runs keep the screen open; the other results close it straight
        // away.
        if ("completed".equals(result) || "skipped".equals(result)) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (client.screen == this) client.setScreen(resumeScreen());
    }

    private void sendResult(String result) {
        if (resultSent) return;
        // Set before sending, so a send that throws still counts as sent and is never retried.
        resultSent = true;
        try {
            ClientPlayNetworking.send(new CobbleNpcNetworking.PresentationResultPayload(runId, result));
        } catch (RuntimeException ignored) {}
    }

    private void playIntroIfDue() {
        // Starts the intro once, on the first check at or after its start tick.
        if (introStarted || elapsedTicks < presentation.audio().intro().startTick()) return;
        introStarted = true;
        introSound = BattlePresentationSound.play(presentation.audio().intro());
    }

    private void stopIntro() {
        // Stops the particle cue sounds as well as the intro.
        cuePlayer.stop();
        BattlePresentationSound.stop(introSound);
        introSound = null;
    }

    private static ItemStack resolveLeadBall(String value) {
        // An unparsable or unknown ball id falls back to the default from PokeBalls.getPokeBall();
        // an exception from the lookup gives an empty stack.
        ResourceLocation id = ResourceLocation.tryParse(value == null ? "" : value);
        try {
            PokeBall ball = id == null ? null : PokeBalls.getPokeBall(id);
            if (ball == null) ball = PokeBalls.getPokeBall();
            return ball == null ? ItemStack.EMPTY : ball.stack(1);
        } catch (RuntimeException ignored) {
            return ItemStack.EMPTY;
        }
    }

    private static ItemStack resolveItem(String value) {
        // Null, unparsable or unregistered ids give an empty stack rather than failing.
        ResourceLocation id = ResourceLocation.tryParse(value == null ? "" : value);
        return id == null || !BuiltInRegistries.ITEM.containsKey(id)
                ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.get(id));
    }
}
